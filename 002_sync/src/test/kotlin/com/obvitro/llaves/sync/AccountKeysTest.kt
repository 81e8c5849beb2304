/*
 * Checks that AccountKeys derive the same secrets from a handle and password however they are
 * typed, and that labels sealed with one derivation open with another. It also checks that a label
 * key sealed under the password key opens only with that password. KeySeal's cases follow: a
 * sealed key opens only under its own wrapping key, intact and at full size, and every refusal
 * returns null. A printed recovery code and a sloppily retyped one must normalize alike and derive
 * the same wrapping key.
 */
package com.obvitro.llaves.sync

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AccountKeysTest {
    @Test
    fun `keys derive alike from handle and password, seal labels and carry a stored label key`() {
        // The handle is trimmed and lowercased, and the password may be a CharArray or a String;
        // both give the same auth secret.
        val keys = AccountKeys.derive(" Alice ", "correct horse".toCharArray())
        val again = AccountKeys.derive("alice", "correct horse")
        assertEquals(keys.authSecret, again.authSecret)
        val sealed = keys.sealLabel("Work")
        assertEquals("Work", again.openLabel(sealed))
        // fromStored rebuilds label access from the exported raw label key alone.
        assertEquals("Work", AccountKeys.fromStored("alice", keys.exportLabelKey()).openLabel(sealed))
        // An exported label key does not open the label key sealed under the password key.
        assertNull(KeySeal.open(keys.exportLabelKey(), keys.sealedLabelKeyForPassword()))

        // Another label key, sealed under this password as the server keeps it (label_key_pw).
        val other = AccountKeys.fromStored("alice", ByteArray(32) { 7 })
        // keepingLabelKeyOf takes other's label key, so the result seals that key under this
        // password's key.
        val stored = keys.keepingLabelKeyOf(other).sealedLabelKeyForPassword()
        assertEquals("Home", again.withSealedLabelKey(stored)!!.openLabel(other.sealLabel("Home")))
        // A key derived from a wrong password can't open the sealed label key, so
        // withSealedLabelKey returns null.
        assertNull(AccountKeys.derive("alice", "wrong horse").withSealedLabelKey(stored))
        keys.wipe()
        // After wipe the same keys no longer open a label they sealed.
        assertNull(keys.openLabel(sealed))
    }

    @Test
    fun `a sealed key opens only under its wrapping key and intact`() {
        val wrap = ByteArray(32) { 1 }
        val key = ByteArray(32) { 2 }
        val sealed = KeySeal.seal(wrap, key)
        assertContentEquals(key, KeySeal.open(wrap, sealed))
        assertNull(KeySeal.open(ByteArray(32) { 3 }, sealed))
        // Byte 20 lies in the ciphertext, which starts after the 1 + 12 header bytes; changing it
        // breaks the GCM tag.
        assertNull(KeySeal.open(wrap, sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }))
        // 28 bytes is below the 1 + 12 + 16 = 29-byte minimum, so it is refused before decryption.
        assertNull(KeySeal.open(wrap, sealed.copyOf(28)))
        // A sealed 16-byte key decrypts correctly but is refused for not being 32 bytes.
        assertNull(KeySeal.open(wrap, KeySeal.seal(wrap, ByteArray(16))))
        // A 5-byte wrapping key is not a valid AES key, and the resulting exception becomes null.
        assertNull(KeySeal.open(ByteArray(5), sealed))
    }

    @Test
    fun `a retyped recovery code derives the same keys and opens the label key sealed for it`() {
        val code = RecoveryCode.generate()
        // The retyped form is lowercase, uses spaces for dashes and has letters l and o for digits
        // 1 and 0; normalize must map all of this back to the dashless code.
        val typed = code.lowercase().replace("-", " ").replace('1', 'l').replace('0', 'o')
        assertEquals(code.replace("-", ""), RecoveryCode.normalize(typed))
        assertNull(RecoveryCode.normalize("not a recovery code"))
        val printed = RecoveryCode.derive("Alice", code)!!
        // The handle differs in case and leading space, yet it derives the same keys.
        val retyped = RecoveryCode.derive(" alice", typed)!!
        assertEquals(printed.authSecret, retyped.authSecret)
        val labelKeyRc = KeySeal.seal(printed.wrappingKey, ByteArray(32) { 9 })
        assertContentEquals(ByteArray(32) { 9 }, KeySeal.open(retyped.wrappingKey, labelKeyRc))
    }
}
