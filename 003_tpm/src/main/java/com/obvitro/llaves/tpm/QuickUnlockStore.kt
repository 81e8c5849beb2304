/*
 * Keeps one quick-unlock envelope per vault: enroll draws a random AES key, has the chip seal it
 * under an optional PIN, and stores the sealed blob, a random IV and the AES-GCM ciphertext of the
 * password and keyfile in a properties file named from the canonical path. unlock reads that file,
 * refuses a lapsed envelope, has the chip unseal the key, then decrypts and parses the payload
 * into Credentials. Wrong PINs are counted in the same file until the envelope is forgotten.
 * passwordUsed restarts the lapse clock, and every write goes through a temp file and a rename.
 */
package com.obvitro.llaves.tpm

import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The **quick-unlock envelope**.
 *
 * A vault password is not a cryptographic key, so the envelope seals a fresh random
 * 256-bit AES key in the TPM and encrypts `(password, keyfile)` under it with AES-GCM.
 * Unlocking therefore needs the chip to unseal that key, behind the PIN if one was set.
 *
 * On disk there is only the sealed blob, the IV and the ciphertext. Everything here is
 * **per vault**, under the canonical vault path.
 *
 * Layout: `<dir>/<sha256("<canonical-vault-path>") first 32 hex>.tpm`, a key=value
 * properties file, rewritten via a temp file and a rename.
 */
class QuickUnlockStore(
    /** Where the envelope files live. Injectable for tests; defaults to [defaultDir]. */
    private val dir: File = defaultDir(),
    private val chip: () -> TpmChip = Tpms::chip,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    /** Whether the chip guards against PIN guessing, or null if the chip cannot be asked. */
    fun guessingGuarded(): Boolean? = runCatching { chip().guessingGuarded() }.getOrNull()

    /** The record for [vaultPath], or null if it has no TPM unlock. */
    fun record(vaultPath: String): Record? = read(fileFor(vaultPath))?.let(this::recordOf)

    /** Every vault a TPM unlock is enrolled for. */
    fun records(): List<Record> = dir
        .listFiles { f -> f.name.endsWith(SUFFIX) }
        .orEmpty()
        .mapNotNull { read(it)?.let(this::recordOf) }

    /**
     * Enroll (or re-enroll) [vaultPath].
     *
     * A vault has one envelope, so enrolling again replaces it, and the old chip object
     * is forgotten first.
     */
    fun enroll(vaultPath: String, password: CharArray?, keyFile: String?, pin: CharArray?, days: Int) {
        // Runs before anything is sealed, so if seal, encryption or the write then throws, the
        // vault is left with no envelope at all rather than the old one.
        forget(vaultPath)
        // 32 random bytes, so the GCM cipher below runs as AES-256.
        val key = ByteArray(KEY_BYTES).also(random::nextBytes)
        val payload = payload(password, keyFile)
        try {
            // A null PIN seals without one; the "pin" property written below records which case
            // applied so unlock knows whether to pass a PIN back.
            val blob = chip().seal(key, pin)
            val iv = ByteArray(IV_BYTES).also(random::nextBytes)
            val sealed = aes(Cipher.ENCRYPT_MODE, key, iv, payload)
            write(
                fileFor(vaultPath),
                Properties().apply {
                    setProperty("version", "1")
                    setProperty("vault", canonical(vaultPath))
                    setProperty("pin", (pin != null).toString())
                    setProperty("days", days.toString())
                    // Seconds since the epoch, the same unit isDue compares against days times
                    // DAY.
                    setProperty("since", now().toString())
                    setProperty("wrongPins", "0")
                    setProperty("blob", b64(blob))
                    setProperty("iv", b64(iv))
                    setProperty("data", b64(sealed))
                },
            )
        } finally {
            // Runs even when sealing or writing fails; only the key and the plaintext payload are
            // wiped, since the blob, IV and ciphertext are meant for disk.
            key.fill(0)
            payload.fill(0)
        }
    }

    /**
     * Recover the credentials, or say why not. Throws [Refusal] when the envelope has lapsed,
     * the PIN was wrong, or the chip locked out, and [TpmException.Unavailable] when the
     * vault has no envelope.
     */
    fun unlock(vaultPath: String, pin: CharArray?): Credentials {
        val file = fileFor(vaultPath)
        val props = read(file)
            ?: throw TpmException.Unavailable(TpmStatus.AVAILABLE, "no TPM unlock for this vault")
        val record = recordOf(props)
        // Expiry is checked before the chip is touched, so a lapsed envelope never costs a PIN
        // attempt.
        if (isDue(record)) throw Refusal.Expired()
        val key = try {
            // When the envelope has a PIN, a missing one is sent as an empty array and so counts
            // as a wrong attempt; without a PIN, null is sent whatever the caller passed.
            chip().unseal(
                dec(props.getProperty("blob")),
                if (record.pin) pin ?: CharArray(0) else null,
            )
        } catch (e: TpmException.WrongPin) {
            // Wrong PINs are counted in the envelope; at MAX_WRONG_PINS it is destroyed.
            val wrong = record.wrongPins + 1
            // With MAX_WRONG_PINS 5, a stored count of 4 becomes 5 and destroys the envelope; a
            // stored count of 2 becomes 3 and reports 2 tries left.
            if (wrong >= MAX_WRONG_PINS) {
                forget(vaultPath)
                throw Refusal.Forgotten()
            }
            // The count is written before throwing, so restarting the app does not reset it.
            props.setProperty("wrongPins", wrong.toString())
            write(file, props)
            throw Refusal.WrongPin(triesLeft = MAX_WRONG_PINS - wrong)
        } catch (e: TpmException.LockedOut) {
            // A chip lockout leaves the stored wrong-PIN count unchanged.
            throw Refusal.LockedOut()
        }
        try {
            // GCM checks the tag over IV, ciphertext and AAD, so any change to the file makes
            // doFinal throw; the counter is then left alone and the key is still wiped by the
            // finally.
            val payload = aes(Cipher.DECRYPT_MODE, key, dec(props.getProperty("iv")), dec(props.getProperty("data")))
            // Only a successful decryption clears the counter, and the file is rewritten only when
            // there is something to clear.
            if (record.wrongPins != 0) {
                props.setProperty("wrongPins", "0")
                write(file, props)
            }
            // credentialsOf copies everything out, so the decrypted buffer can be zeroed before
            // returning.
            return credentialsOf(payload).also { payload.fill(0) }
        } finally {
            key.fill(0)
        }
    }

    /** Lapsed? The freshness anchor is reset by the *master password* ([passwordUsed]), not by a TPM unlock. */
    fun isDue(record: Record): Boolean =
        record.days > 0 && now() - record.since > record.days * DAY

    /** The user just opened with the master password: restart the clock. */
    fun passwordUsed(vaultPath: String) {
        val file = fileFor(vaultPath)
        // A vault with no envelope has no clock to restart, so nothing is written.
        val props = read(file) ?: return
        props.setProperty("since", now().toString())
        // Opening with the master password also clears earlier wrong PINs.
        props.setProperty("wrongPins", "0")
        write(file, props)
    }

    /** Remove the enrollment and its chip object. Failures on the chip are ignored. */
    fun forget(vaultPath: String) {
        val file = fileFor(vaultPath)
        // Chip failures, including an undecodable blob, are swallowed so the file below is deleted
        // regardless.
        read(file)?.getProperty("blob")?.let { runCatching { chip().forget(dec(it)) } }
        file.delete()
    }

    // Missing or unparsable fields fall back to defaults; days 0 makes isDue always false, so such
    // an envelope never lapses.
    private fun recordOf(props: Properties): Record = Record(
        vault = props.getProperty("vault").orEmpty(),
        pin = props.getProperty("pin") == "true",
        days = props.getProperty("days")?.toIntOrNull() ?: 0,
        since = props.getProperty("since")?.toLongOrNull() ?: 0L,
        wrongPins = props.getProperty("wrongPins")?.toIntOrNull() ?: 0,
    )

    /** `<sha256 of the canonical vault path>.tpm`, the first 32 hex. */
    private fun fileFor(vaultPath: String): File {
        // Hashing the canonical path means "x" and "./x" map to the same file; the name is the
        // first 32 hex characters of the SHA-256 digest plus ".tpm".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical(vaultPath).toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, digest.take(32) + SUFFIX)
    }

    private fun read(file: File): Properties? {
        // Absent or non-regular file means no enrollment.
        if (!file.isFile) return null
        return Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
    }

    // Write a sibling, then move it over the target. Not fsynced.
    private fun write(file: File, props: Properties) {
        dir.mkdirs()
        ownerOnly(dir.toPath(), directory = true)
        // The temp file sits in the same directory, on the same filesystem, so the atomic move
        // below can replace the target in one step.
        val tmp = File(dir, file.name + ".tmp")
        // A leftover temp file from an interrupted write is removed so it can be recreated with
        // fresh permissions.
        tmp.delete()
        tmp.createNewFile()
        // Permissions are narrowed while the file is still empty, before any sealed data is
        // written into it.
        ownerOnly(tmp.toPath(), directory = false)
        tmp.writer(Charsets.UTF_8).use { props.store(it, null) }
        Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    // Owner-only where the filesystem has a POSIX view. On Windows there is none and
    // nothing is set: the file inherits its parent's ACL.
    private fun ownerOnly(path: Path, directory: Boolean) {
        // No POSIX view means no permission change at all.
        if (!path.fileSystem.supportedFileAttributeViews().contains("posix")) return
        Files.setPosixFilePermissions(
            path,
            PosixFilePermissions.fromString(if (directory) "rwx------" else "rw-------"),
        )
    }

    companion object {
        /** Wrong PINs before the envelope is destroyed. */
        const val MAX_WRONG_PINS = 5

        /** Re-type the master password once per this many days. */
        const val DEFAULT_DAYS = 7

        /**
         * AES-256 key length in bytes.
         */
        private const val KEY_BYTES = 32
        /**
         * 12 bytes is the standard GCM nonce length; a new IV is drawn for every enrollment.
         */
        private const val IV_BYTES = 12
        /**
         * Seconds per day, matching the seconds returned by now().
         */
        private const val DAY = 86_400L
        private const val SUFFIX = ".tpm"

        /**
         * One shared generator for keys and IVs.
         */
        private val random = SecureRandom()

        /** The PIN floor, from whether the chip guards against guessing. */
        fun minimumPin(guessingGuarded: Boolean?): Int = if (guessingGuarded == true) 4 else 8

        fun defaultDir(): File {
            // A non-blank llaves.configDir overrides both platform defaults below.
            val configDir = System.getProperty("llaves.configDir")
            if (!configDir.isNullOrBlank()) return File(configDir, "quick-unlock")
            val windows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
            val base =
                if (windows && System.getProperty("llaves.dev") != "true" && !System.getenv("APPDATA").isNullOrBlank()) {
                    File(System.getenv("APPDATA"), "llaves")
                } else {
                    File(System.getProperty("user.home"), ".config/llaves")
                }
            return File(base, "quick-unlock")
        }

        /** The store's notion of "the same vault" — a canonical path, so `x` and `./x` agree. */
        fun canonical(path: String): String =
            runCatching { File(path).canonicalPath }.getOrDefault(File(path).absolutePath)

        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        private fun dec(s: String?): ByteArray = Base64.getDecoder().decode(s.orEmpty())

        private fun aes(mode: Int, key: ByteArray, iv: ByteArray, input: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // 128-bit authentication tag.
            cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // The fixed AAD must match on both encrypt and decrypt, so a ciphertext made under a
            // different AAD fails authentication.
            cipher.updateAAD(AAD)
            return cipher.doFinal(input)
        }

        // `[has_pass u8][pass_len u32 BE][pass][keyfile_len u32 BE][keyfile]`.
        private fun payload(password: CharArray?, keyFile: String?): ByteArray {
            // Encoding straight from a CharBuffer never creates a String holding the password.
            val encoded = password?.let { Charsets.UTF_8.encode(CharBuffer.wrap(it)) }
            // For password "ab" and no keyfile this yields 2 bytes, and the buffer below is 1 + 4
            // + 2 + 4 + 0 = 11 bytes.
            val pass = encoded?.let { ByteArray(it.remaining()).also(it::get) }
                ?: ByteArray(0)
            // The encoder's backing array may be larger than the bytes copied out; all of it is
            // zeroed.
            encoded?.array()?.fill(0)
            val keyFileBytes = keyFile.orEmpty().toByteArray()
            return ByteBuffer
                .allocate(1 + 4 + pass.size + 4 + keyFileBytes.size)
                .put(if (password != null) 1 else 0)
                .putInt(pass.size)
                .put(pass)
                .putInt(keyFileBytes.size)
                .put(keyFileBytes)
                .array()
                .also { pass.fill(0) }
        }

        private fun credentialsOf(payload: ByteArray): Credentials {
            val b = ByteBuffer.wrap(payload)
            // The flag keeps a null password apart from an empty one, since both store length 0.
            val hasPassword = b.get() == 1.toByte()
            // ByteBuffer reads big-endian by default, matching how payload wrote the length.
            val passBytes = ByteArray(b.int).also(b::get)
            val chars = Charsets.UTF_8.decode(ByteBuffer.wrap(passBytes))
            val password = CharArray(chars.remaining()).also(chars::get)
            // The decoder's char buffer is zeroed once the password chars are copied out.
            java.util.Arrays.fill(chars.array(), '\u0000')
            passBytes.fill(0)
            val keyFileBytes = ByteArray(b.int).also(b::get)
            // An empty keyfile string comes back as null, so an empty and an absent keyfile are
            // the same after a round trip.
            return Credentials(
                password = if (hasPassword) password else null,
                keyFile = String(keyFileBytes).ifEmpty { null },
            )
        }

        /** Bound into the GCM tag as additional authenticated data. */
        private val AAD = "llaves/quick-unlock/v1".toByteArray()
    }

    /** What [unlock] recovers. */
    class Credentials(val password: CharArray?, val keyFile: String?) {
        /**
         * Only the password array is zeroed; the keyfile string cannot be.
         */
        fun wipe() = password?.fill('\u0000')
    }

    /** Why an unlock was refused. */
    sealed class Refusal(message: String) : Exception(message) {
        /**
         * Remaining attempts before the envelope is destroyed, always at least 1.
         */
        class WrongPin(val triesLeft: Int) : Refusal("wrong PIN")

        class Forgotten : Refusal("too many wrong PINs")

        class Expired : Refusal("master password due")

        class LockedOut : Refusal("TPM locked out")
    }

    // The non-secret part of an envelope; since is in epoch seconds and days 0 means it never
    // lapses.
    data class Record(
        val vault: String,
        val pin: Boolean,
        val days: Int,
        val since: Long,
        val wrongPins: Int,
    )
}
