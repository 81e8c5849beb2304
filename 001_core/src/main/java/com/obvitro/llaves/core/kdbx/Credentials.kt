/*
 * Builds a composite key from an ordered list of components. Password factories hash the
 * password's UTF-8 bytes with SHA-256 and zero those bytes, while key-file factories store a copy
 * of the given key. compositeKey concatenates the components and hashes the result, sameKeyAs
 * compares two such hashes in constant time, and wipe zeroes the stored components, after which
 * compositeKey no longer reflects the original secrets.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.constantTimeEquals
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.util.utf8Bytes

/**
 * The *composite key* used to derive the transformed key.
 *
 * It is the hash of the key material, where each key-material component
 * (a hashed password, a key-file key) is itself a pre-hashed 32-byte value:
 *
 *     CompositeKey = SHA-256(component₁ || component₂ || ...)
 *
 * The password is **hashed before** it joins the composite. The caller
 * should [wipe] the credentials promptly.
 *
 * Key-file semantics for `passwordAndKeyFile` are **AND** (both required).
 */
class Credentials private constructor(
    /** Pre-hashed components, in composite order. */
    private val componentHashes: List<ByteArray>,
) {
    /**
     * Composes the key. The concatenated pre-image is wiped after use; the
     * returned composite is the caller's to wipe.
     */
    internal fun compositeKey(): ByteArray {
        // With a single component the pre-image is that component itself, so
        // only a concatenated copy is wiped.
        val preimage = componentHashes.reduceOrNull { acc, h -> acc + h } ?: ByteArray(0)
        // For two components the reduce yields a newly allocated concatenation, for example 32 +
        // 32 = 64 bytes, which SHA-256 turns into a 32-byte composite.
        return try {
            sha256(preimage)
        } finally {
            // With one component the reduce returns the stored array itself, so zeroing it here
            // would erase the credentials and break every later compositeKey call.
            if (componentHashes.size > 1) preimage.fill(0)
        }
    }

    /**
     * Verifies this credential yields the same composite key as [other]. Both
     * composites are compared in constant time and wiped before returning.
     */
    fun sameKeyAs(other: Credentials): Boolean {
        val mine = compositeKey()
        val theirs = other.compositeKey()
        // Both arrays are new hash outputs, so zeroing them leaves the stored components intact,
        // and the finally clears them even if the comparison throws.
        return try {
            constantTimeEquals(mine, theirs)
        } finally {
            mine.fill(0)
            theirs.fill(0)
        }
    }

    /** Zeroes the component hashes. The credentials can't be reused after. */
    fun wipe() {
        componentHashes.forEach { it.fill(0) }
    }

    /** Never prints the components. */
    override fun toString(): String = "Credentials(${componentHashes.size} component(s))"

    /**
     * The key-file bytes are copied, so the caller may wipe its own array without changing these
     * credentials, and wipe here never touches the caller's array.
     */
    companion object {
        /** A master password only. */
        fun password(password: String): Credentials =
            Credentials(listOf(hashUtf8(password.encodeToByteArray())))

        /** A master password plus a key file (both required). */
        fun passwordAndKeyFile(password: String, keyFileKey: ByteArray): Credentials =
            Credentials(listOf(hashUtf8(password.encodeToByteArray()), keyFileKey.copyOf()))

        /**
         * A master password held as a [CharArray]. The password enters the
         * composite as its UTF-8 bytes, so the derived key is byte-identical to
         * the [String] overload, just without the immutable-String intermediate.
         * The UTF-8 buffer is zeroed once hashed.
         */
        fun password(password: CharArray): Credentials =
            Credentials(listOf(hashUtf8(password.utf8Bytes())))

        /** A master password (as [CharArray] UTF-8 bytes) plus a key file (both required). */
        fun passwordAndKeyFile(password: CharArray, keyFileKey: ByteArray): Credentials =
            Credentials(listOf(hashUtf8(password.utf8Bytes()), keyFileKey.copyOf()))

        /** A key file only, with no password component. */
        fun keyFile(keyFileKey: ByteArray): Credentials =
            Credentials(listOf(keyFileKey.copyOf()))

        // Hashes a UTF-8 password's bytes and zeroes them, returning the component.
        private fun hashUtf8(utf8: ByteArray): ByteArray = try {
            sha256(utf8)
        } finally {
            // The finally clears the UTF-8 buffer even when hashing throws, so the plain password
            // bytes never outlive this call.
            utf8.fill(0)
        }
    }
}
