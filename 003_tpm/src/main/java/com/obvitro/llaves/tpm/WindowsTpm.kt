/*
 * Seals a secret of up to 32 bytes under a fresh, randomly named 2048-bit RSA key persisted by the
 * Windows platform crypto provider, and unseals it by having the provider OAEP-decrypt. seal
 * creates the key, sets its usage auth, finalizes and encrypts, then packs name, optional stored
 * auth and ciphertext into a blob that parse reads back for unseal and forget. Every operation
 * runs inside withProvider, and each key handle is freed in a finally block. Native return codes
 * pass through check, which turns failures into TpmException.
 */
package com.obvitro.llaves.tpm

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.win32.StdCallLibrary
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom

/** A persisted TPM key under the Microsoft Platform Crypto Provider. Decryption happens inside the TPM;
    the private key never leaves it. The ncrypt library is loaded lazily. */
class WindowsTpm : TpmChip {

    companion object {
        private const val PROVIDER = "Microsoft Platform Crypto Provider"
        private const val USAGE_AUTH = "PCP_USAGEAUTH"
        private const val SILENT = 0x40
        private const val OVERWRITE = 0x80
        private const val PAD_OAEP = 0x04
        private const val ALLOW_DECRYPT = 0x01
        private const val TPM_FACILITY = 0x80280000L
        private const val NTE_PERM = 0x80090010L
        private const val NTE_AUTHENTICATION_IGNORED = 0x80090031L
        private const val AUTH_BYTES = 32

        /** Bound on first use. */
        private val ncrypt by lazy { Native.load("ncrypt", NCrypt::class.java) }

        /** UTF-16 name of the OAEP hash algorithm, allocated once and shared by every seal/unseal. */
        private val oaepHash by lazy {
            Memory(16).also { it.setWideString(0, "SHA256") }
        }

        /**
         * AVAILABLE only when the provider opens, with the handle freed at once; a nonzero code
         * means NO_CHIP, and a failed ncrypt load on first use of the lazy binding gives
         * NO_LIBRARY.
         */
        fun status(): TpmStatus = try {
            val provider = LongByReference()
            if (ncrypt.NCryptOpenStorageProvider(provider, WString(PROVIDER), 0) == 0) {
                ncrypt.NCryptFreeObject(provider.value)
                TpmStatus.AVAILABLE
            } else TpmStatus.NO_CHIP
        } catch (_: UnsatisfiedLinkError) {
            TpmStatus.NO_LIBRARY
        }

        /**
         * Zero is success. The Int is widened unsigned, so -2144862208 becomes 0x80280000 rather
         * than a negative Long; codes whose top 16 bits equal TPM_FACILITY pass their low 12 bits
         * to LinuxTpm.error, all others throw Failed with the hex code.
         */
        private fun check(rc: Int, what: String) {
            if (rc == 0) return
            val code = rc.toLong() and 0xFFFFFFFFL
            if ((code and 0xFFFF0000L) == TPM_FACILITY) throw LinuxTpm.error((code and 0xFFF).toInt(), what)
            throw TpmException.Failed(code, "$what failed (0x${code.toString(16)})")
        }

        /**
         * Encodes each char low byte first (UTF-16LE), so a two-char PIN hashes 4 bytes and always
         * yields 32 bytes, matching AUTH_BYTES. The encoding is zeroed here; the caller must zero
         * the digest.
         */
        private fun usageAuth(pin: CharArray): ByteArray {
            val utf16 = ByteArray(pin.size * 2)
            pin.forEachIndexed { i, c -> utf16[2 * i] = c.code.toByte(); utf16[2 * i + 1] = (c.code shr 8).toByte() }
            val digest = MessageDigest.getInstance("SHA-256").digest(utf16)
            utf16.fill(0)
            return digest
        }

        /**
         * Properties such as Length take a little-endian DWORD, so 2048 becomes bytes 00 08 00 00.
         */
        private fun intBytes(value: Int): ByteArray =
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

        private class Parsed(val name: String, val storedAuth: ByteArray?, val encrypted: ByteArray)

        /**
         * Reads seal's layout: big-endian 2-byte name length, UTF-8 name, a flag byte where only 1
         * means AUTH_BYTES of stored auth follow, then all remaining bytes as ciphertext. A
         * truncated blob throws BufferUnderflowException.
         */
        private fun parse(blob: ByteArray): Parsed {
            val buf = ByteBuffer.wrap(blob)
            val name = String(ByteArray(buf.short.toInt()).also { buf.get(it) }, Charsets.UTF_8)
            val hasAuth = buf.get().toInt() == 1
            val stored = if (hasAuth) ByteArray(AUTH_BYTES).also { buf.get(it) } else null
            val encrypted = ByteArray(buf.remaining()).also { buf.get(it) }
            return Parsed(name, stored, encrypted)
        }
    }

    interface NCrypt : StdCallLibrary {
        fun NCryptOpenStorageProvider(provider: LongByReference, name: WString, flags: Int): Int
        fun NCryptCreatePersistedKey(
            provider: Long, key: LongByReference, algorithm: WString, name: WString, legacySpec: Int, flags: Int,
        ): Int

        fun NCryptOpenKey(provider: Long, key: LongByReference, name: WString, legacySpec: Int, flags: Int): Int

        fun NCryptSetProperty(handle: Long, property: WString, input: Pointer, inputSize: Int, flags: Int): Int

        fun NCryptFinalizeKey(key: Long, flags: Int): Int

        fun NCryptEncrypt(
            key: Long, input: Pointer, inputSize: Int, padding: Pointer,
            output: Pointer, outputSize: Int, result: IntByReference, flags: Int,
        ): Int

        fun NCryptDecrypt(
            key: Long, input: Pointer, inputSize: Int, padding: Pointer,
            output: Pointer, outputSize: Int, result: IntByReference, flags: Int,
        ): Int

        fun NCryptDeleteKey(key: Long, flags: Int): Int
        fun NCryptFreeObject(handle: Long): Int
    }

    /**
     * Without a PIN the key is authorized by a random 32-byte `PCP_USAGEAUTH` kept in the blob; with a PIN that value
     * is derived from the PIN, so the TPM's dictionary-attack lockout gates PIN guesses. Either way `PCP_USAGEAUTH`
     * is set before `NCryptFinalizeKey`. A flag byte in the blob tells which case applies.
     */
    override fun guessingGuarded(): Boolean = true

    override fun seal(secret: ByteArray, pin: CharArray?): ByteArray {
        require(secret.size <= 32) { "a sealed secret is at most 32 bytes" }
        // The 16 random bytes become 32 hex digits, so each seal gets its own key name.
        val nameKey = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val keyName = "llaves-${nameKey.joinToString("") { "%02x".format(it) }}"

        return withProvider { provider ->
            val key = LongByReference()
            check(
                ncrypt.NCryptCreatePersistedKey(provider, key, WString("RSA"), WString(keyName), 0, SILENT or OVERWRITE),
                "CreatePersistedKey",
            )
            try {
                // Any TpmException deletes the key and zeroes key.value, because a successful
                // NCryptDeleteKey releases the handle and the finally below must not free it
                // again.
                try {
                    setProperty(key.value, "Length", intBytes(2048))
                    setProperty(key.value, "Key Usage", intBytes(ALLOW_DECRYPT))
                    // PCP_USAGEAUTH is set before NCryptFinalizeKey; unseal sets the same value again after NCryptOpenKey.
                    val stored = if (pin == null) ByteArray(AUTH_BYTES).also { SecureRandom().nextBytes(it) } else null
                    val auth = stored?.copyOf() ?: usageAuth(pin!!)
                    setProperty(key.value, USAGE_AUTH, auth)
                    auth.fill(0)
                    check(ncrypt.NCryptFinalizeKey(key.value, SILENT), "FinalizeKey")
                    val encrypted = crypt(key.value, secret, encrypt = true)

                    val name = keyName.toByteArray(Charsets.UTF_8)
                    // Capacity is exact: a 39-byte name, no PIN and a 256-byte ciphertext give 2 +
                    // 39 + 1 + 32 + 256 = 330. The stored auth is zeroed only after it is copied
                    // in.
                    ByteBuffer.allocate(2 + name.size + 1 + (stored?.size ?: 0) + encrypted.size)
                        .putShort(name.size.toShort()).put(name)
                        .put(if (stored != null) 1.toByte() else 0.toByte())
                        .put(stored ?: ByteArray(0))
                        .put(encrypted)
                        .array()
                        .also { stored?.fill(0) }
                } catch (e: TpmException) {
                    ncrypt.NCryptDeleteKey(key.value, 0); key.value = 0; throw e
                }
            } finally {
                if (key.value != 0L) ncrypt.NCryptFreeObject(key.value)
            }
        }
    }

    override fun unseal(blob: ByteArray, pin: CharArray?): ByteArray {
        val parsed = parse(blob)
        return withProvider { provider ->
            val key = LongByReference()
            check(ncrypt.NCryptOpenKey(provider, key, WString(parsed.name), 0, SILENT), "OpenKey")
            try {
                // A PIN key's usage auth was never persisted; re-derive it from the supplied PIN.
                val auth = parsed.storedAuth ?: pin?.let { usageAuth(it) } ?: ByteArray(0)
                if (auth.isNotEmpty()) setProperty(key.value, USAGE_AUTH, auth)
                auth.fill(0)
                crypt(key.value, parsed.encrypted, encrypt = false)
            } finally {
                ncrypt.NCryptFreeObject(key.value)
            }
        }
    }

    override fun forget(blob: ByteArray) {
        // Best effort: an unreadable blob, unopenable provider or key, or failed delete all end
        // quietly. The handle is freed only when the delete fails, since a successful delete
        // releases it.
        val parsed = runCatching { parse(blob) }.getOrNull() ?: return
        runCatching {
            withProvider { provider ->
                val key = LongByReference()
                if (ncrypt.NCryptOpenKey(provider, key, WString(parsed.name), 0, SILENT) == 0) {
                    if (ncrypt.NCryptDeleteKey(key.value, 0) != 0) ncrypt.NCryptFreeObject(key.value)
                }
            }
        }
    }

    /**
     * One OAEP-SHA256 operation through native buffers. The source is at least one byte because
     * JNA rejects zero-sized Memory, and the 512-byte output leaves room beyond the 256-byte
     * result.
     */
    private fun crypt(key: Long, input: ByteArray, encrypt: Boolean): ByteArray {
        // BCRYPT_OAEP_PADDING_INFO on a 64-bit process: hash algorithm name pointer, then label pointer and
        // label length, both left zero (no label).
        val padding = Memory(24).also { it.clear(); it.setPointer(0, oaepHash) }

        val source = Memory(input.size.toLong().coerceAtLeast(1)).also { it.write(0, input, 0, input.size) }
        val buffer = Memory(512) // a 2048-bit RSA modulus is 256 bytes
        val written = IntByReference()
        val rc = if (encrypt) {
            ncrypt.NCryptEncrypt(key, source, input.size, padding, buffer, 512, written, PAD_OAEP or SILENT)
        } else {
            ncrypt.NCryptDecrypt(key, source, input.size, padding, buffer, 512, written, PAD_OAEP or SILENT)
        }
        // The native copy of the input is zeroed before any result check can throw.
        source.clear()
        // Decrypt codes are tested before check, so these two provider codes become WrongPin and
        // LockedOut instead of a generic Failed.
        if (!encrypt && rc.toLong() and 0xFFFFFFFFL == NTE_PERM) throw TpmException.WrongPin()
        if (!encrypt && rc.toLong() and 0xFFFFFFFFL == NTE_AUTHENTICATION_IGNORED) throw TpmException.LockedOut()
        check(rc, if (encrypt) "Encrypt" else "Decrypt")
        return buffer.getByteArray(0, written.value).also { buffer.clear() }
    }

    private fun setProperty(handle: Long, property: String, value: ByteArray) {
        // The native copy of the value is zeroed in finally, even when check throws.
        val buffer = Memory(value.size.toLong()).also { it.write(0, value, 0, value.size) }
        try {
            check(ncrypt.NCryptSetProperty(handle, WString(property), buffer, value.size, SILENT), "SetProperty $property")
        } finally {
            buffer.clear()
        }
    }

    /**
     * The provider handle is freed whether block returns or throws, so block must not keep it.
     */
    private fun <T> withProvider(block: (Long) -> T): T {
        val provider = LongByReference()
        check(ncrypt.NCryptOpenStorageProvider(provider, WString(PROVIDER), 0), "OpenStorageProvider")
        return try { block(provider.value) } finally { ncrypt.NCryptFreeObject(provider.value) }
    }
}
