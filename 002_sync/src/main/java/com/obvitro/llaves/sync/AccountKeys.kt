/*
 * Derives, holds and uses the per-account secrets: one Argon2id run over the password, salted by a
 * SHA-256 of the normalized handle, yields a hex auth secret plus a label key and a password key.
 * The label key seals and opens individual label strings with AES-GCM. The password key seals the
 * label key itself, so a different label key can be swapped in through withSealedLabelKey. Derived
 * instances can share byte arrays with their source, and wipe zeroes them in place; after that,
 * sealing and export throw and openLabel returns null.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.crypto.Argon2Params
import com.obvitro.llaves.core.crypto.Argon2Variant
import com.obvitro.llaves.core.crypto.argon2
import com.obvitro.llaves.core.crypto.hmacSha256
import com.obvitro.llaves.core.crypto.secureRandomBytes
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.util.utf8Bytes
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The derived keys of a Llaves account, held for the life of the session.
 *
 * [derive] turns the account handle + password into:
 *
 * - A 32-byte **label key**. Label values are sealed under this key with
 *   [sealLabel] and opened with [openLabel].
 * - A 64-char hex **auth secret** — the first 32 bytes of the derivation, hex-encoded.
 * - A 32-byte **password key**, used to seal and unseal a label key
 *   ([withSealedLabelKey], [sealedLabelKeyForPassword]).
 *
 * All of them come from one Argon2id derivation. The salt is derived from the
 * normalized handle, so the same handle + password derives the same keys on any device.
 *
 * @param labelKey zeroed by [wipe].
 * @param passwordKey `null` for keys rebuilt from storage ([fromStored]); zeroed by [wipe].
 */
class AccountKeys private constructor(
    val handle: String,
    val authSecret: String,
    private val labelKey: ByteArray,
    private val passwordKey: ByteArray?,
    val provisional: Boolean = false,
) {
    /** Set by [wipe]; once true the label key must not be used. */
    @Volatile var wiped: Boolean = false
        private set

    /**
     * Swap in the label key sealed under this account's password key. `null` input keeps
     * these keys as they are; returns `null` when there is no password key or the
     * sealed key does not open.
     */
    fun withSealedLabelKey(sealedLabelKey: ByteArray?): AccountKeys? {
        // A missing sealed key is not a failure: the current instance comes back unchanged.
        if (sealedLabelKey == null) return this
        // Instances from fromStored have no password key, so they always return null here.
        val key = passwordKey ?: return null
        // When KeySeal.open gives null, so does this method, rather than throwing.
        val opened = KeySeal.open(key, sealedLabelKey) ?: return null
        // The new instance reuses the same passwordKey array, not a copy, so wiping either
        // instance zeroes the other's password key; provisional is left at false.
        return AccountKeys(handle, authSecret, opened, passwordKey)
    }

    /**
     * Shares both key arrays with this instance, so wiping either one zeroes the keys of both,
     * though only the wiped one's flag is set.
     */
    internal fun asProvisional(): AccountKeys =
        AccountKeys(handle, authSecret, labelKey, passwordKey, true)

    /** Seal the label key under [wrappingKey]. */
    internal fun sealLabelKeyUnder(wrappingKey: ByteArray): ByteArray =
        KeySeal.seal(wrappingKey, live())

    /** These keys, but with a copy of [other]'s label key. */
    internal fun keepingLabelKeyOf(other: AccountKeys): AccountKeys =
        AccountKeys(handle, authSecret, other.labelKey.copyOf(), passwordKey)

    /** The label key sealed under the password key. */
    internal fun sealedLabelKeyForPassword(): ByteArray {
        // Throws IllegalArgumentException for keys from fromStored, so callers need keys from
        // derive or copies made from them.
        val passwordKey = requireNotNull(passwordKey) { "keys from storage have no password key" }
        return sealLabelKeyUnder(passwordKey)
    }

    /**
     * Seal one label value under the label key: version byte, nonce, then the
     * AES-GCM ciphertext with its tag.
     */
    fun sealLabel(label: String): ByteArray {
        // A fresh random nonce on every call means sealing the same label twice gives different
        // blobs.
        val nonce = secureRandomBytes(NONCE_BYTES)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(live(), "AES"),
            GCMParameterSpec(TAG_BITS, nonce),
        )
        // The version byte is authenticated as AAD, so a blob whose first byte was altered fails
        // the tag check in openLabel.
        cipher.updateAAD(byteArrayOf(FORMAT_VERSION))
        // Layout is 1 + 12 + plaintext + 16 tag bytes; for example "abc" seals to 1 + 12 + 3 + 16
        // = 32 bytes.
        return byteArrayOf(FORMAT_VERSION) + nonce + cipher.doFinal(label.encodeToByteArray())
    }

    /**
     * Open a [sealLabel] blob back to its label text; `null` when the keys were wiped,
     * the blob is too short or of another version, or it does not open under this
     * label key (the GCM tag fails).
     */
    fun openLabel(sealed: ByteArray): String? {
        // The minimum is 1 + 12 + 16 = 29 bytes, a sealed empty label; labelKey is read directly
        // below, so this wiped check is what keeps a zeroed key from being used.
        if (wiped || sealed.size < 1 + NONCE_BYTES + TAG_BITS / 8 || sealed[0] != FORMAT_VERSION) {
            return null
        }
        return try {
            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(labelKey, "AES"),
                GCMParameterSpec(TAG_BITS, sealed, 1, NONCE_BYTES),
            )
            // Must match the AAD given in sealLabel, or every tag check fails.
            cipher.updateAAD(byteArrayOf(FORMAT_VERSION))
            val ciphertextOffset = 1 + NONCE_BYTES
            // The 16-byte tag sits at the end of this slice; doFinal checks it before returning
            // any plaintext.
            val ciphertextLen = sealed.size - ciphertextOffset
            cipher.doFinal(sealed, ciphertextOffset, ciphertextLen).decodeToString()
        } catch (e: AEADBadTagException) {
            // Sealed under a different label key: nothing to show, never an error.
            null
        } catch (e: IllegalArgumentException) {
            // Argument errors while setting up or decrypting also give null, so malformed input
            // never throws from here.
            null
        }
    }

    /** Zero the label key and the password key. Call when the session ends. */
    fun wipe() {
        wiped = true
        // Zeroing is in place, so every instance sharing these arrays loses its keys too.
        labelKey.fill(0)
        passwordKey?.fill(0)
    }

    /** A copy of the raw 32-byte label key. */
    fun exportLabelKey(): ByteArray = live().copyOf()

    /**
     * Returns the array itself, not a copy; the check runs before it is handed out, so sealing and
     * exporting throw IllegalStateException after wipe.
     */
    private fun live(): ByteArray = labelKey.also {
        check(!wiped) { "account keys were wiped" }
    }

    companion object {
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val NONCE_BYTES = 12
        /**
         * 128 bits is the 16-byte tag counted in openLabel's minimum length.
         */
        private const val TAG_BITS = 128
        private const val FORMAT_VERSION: Byte = 1
        const val MIN_PASSWORD_LENGTH = 8

        /** Argon2id cost parameters. Changing them changes every derived key. */
        internal val PARAMS = Argon2Params(
            variant = Argon2Variant.ID,
            memoryKiB = 19 * 1024,
            iterations = 2,
            parallelism = 1,
        )

        /** The handle trimmed and lowercased. */
        fun normalizeHandle(handle: String): String = handle.trim().lowercase()

        /** Derive the account keys. Runs Argon2id; call off the main thread. */
        fun derive(handle: String, password: String): AccountKeys =
            deriveFrom(handle, password.encodeToByteArray())

        /** Derive the account keys. Runs Argon2id; call off the main thread. */
        fun derive(handle: String, password: CharArray): AccountKeys =
            deriveFrom(handle, password.utf8Bytes())

        /**
         * One Argon2id pass with a 64-byte output: the first 32 bytes become the hex
         * auth secret, the last 32 the password key, and an HMAC-SHA-256 of those the
         * label key. [passwordBytes] is zeroed afterwards.
         */
        private fun deriveFrom(handle: String, passwordBytes: ByteArray): AccountKeys {
            // Normalizing first makes " Alice " and "alice" give the same salt and therefore the
            // same keys.
            val normalized = normalizeHandle(handle)
            val salt = sha256("llaves/account/v1:$normalized".encodeToByteArray())
            // A 64-byte output lets one Argon2id run supply both the auth secret and the key
            // material.
            val stretched = argon2(passwordBytes, salt, PARAMS, 64)
            try {
                val passwordKey = stretched.copyOfRange(32, 64)
                // Each byte formats as two lowercase hex digits, a byte of -1 giving "ff", so 32
                // bytes make the 64-char secret.
                return AccountKeys(
                    handle = normalized,
                    authSecret = stretched.copyOfRange(0, 32).joinToString("") { "%02x".format(it) },
                    // An HMAC of the password key, so a stored or exported label key does not
                    // give away the key that seals label keys.
                    labelKey = hmacSha256(passwordKey, "llaves/account/v1:label".encodeToByteArray()),
                    passwordKey = passwordKey,
                )
            } finally {
                // copyOfRange made separate arrays, so zeroing stretched here leaves the returned
                // keys intact.
                passwordBytes.fill(0)
                stretched.fill(0)
            }
        }

        /**
         * Rebuild keys from a stored label key: the instance can seal and open labels,
         * but [authSecret] is blank and there is no password key, so
         * [withSealedLabelKey] cannot unseal anything through it.
         */
        fun fromStored(handle: String, labelKey: ByteArray): AccountKeys {
            // The input is copied, so the caller keeps its own array and wipe never touches it.
            require(labelKey.size == 32) { "label key must be 32 bytes" }
            return AccountKeys(normalizeHandle(handle), authSecret = "", labelKey = labelKey.copyOf(), passwordKey = null)
        }
    }
}
