/*
 * Tests key file parsing and how Credentials compare. The first test passes keyFileKey each
 * accepted form: a .keyx from KeyFileCreate, a version 1.00 XML file with Base64 data, 32 raw
 * bytes and 64 hex characters. Each must give back the same 32-byte key, any other input must come
 * back as its SHA-256, and a .keyx whose checksum fails must throw. The second test checks
 * sameKeyAs across password and key file combinations, then shows that a component can be compared
 * repeatedly until wipe is called.
 */
package com.obvitro.llaves.core.kdbx

import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KeyFileTest {
    /**
     * Every byte of this 32-byte key differs from the others (1, 8, 15, ...), so each form must
     * carry the exact bytes through to pass.
     */
    private val key = ByteArray(32) { (it * 7 + 1).toByte() }
    /**
     * Uppercase hex of the key, 64 characters long; the checksum case below expects these
     * characters to appear in the .keyx text.
     */
    private val hex = key.joinToString("") { "%02X".format(it) }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

    @Test
    fun readsEveryKeyFileForm() {
        val keyx = KeyFileCreate.keyx(key)
        assertContentEquals(key, keyFileKey(keyx))
        val v1 = "<?xml version=\"1.0\"?>\n<KeyFile><Meta><Version>1.00</Version></Meta>" +
            "<Key><Data>${Base64.getEncoder().encodeToString(key)}</Data></Key></KeyFile>"
        assertContentEquals(key, keyFileKey(v1.encodeToByteArray()))
        // Exactly 32 raw bytes are taken as the key itself, not hashed.
        assertContentEquals(key, keyFileKey(key))
        // Hex is accepted in lowercase as well as uppercase.
        assertContentEquals(key, keyFileKey(hex.lowercase().encodeToByteArray()))
        // Anything else is hashed: other sizes, 64 non-hex characters, XML whose data doesn't decode.
        for (other in listOf("", "my key file", "g".repeat(64), "<KeyFile><Key><Data>!?</Data></Key></KeyFile>")) {
            val bytes = other.encodeToByteArray()
            assertContentEquals(sha256(bytes), keyFileKey(bytes))
        }
        // A .keyx whose checksum no longer matches its data is refused, not hashed.
        val text = keyx.decodeToString()
        // Changes the eighth hex digit (0 becomes 1, anything else becomes 0), so the data is
        // still valid hex but no longer matches its Hash attribute.
        val damaged = text.replace(hex.substring(0, 8), hex.substring(0, 7) + if (hex[7] == '0') "1" else "0")
        assertFailsWith<IllegalArgumentException> { keyFileKey(damaged.encodeToByteArray()) }
        // A Hash attribute that is not hex also throws, rather than falling back to hashing the
        // whole file.
        assertFailsWith<IllegalArgumentException> { keyFileKey(text.replace("Hash=\"", "Hash=\"zz").encodeToByteArray()) }
        // Two calls without a key give different files, so keyx() makes new key data on each call.
        assertFalse(KeyFileCreate.keyx().contentEquals(KeyFileCreate.keyx()))
        // A 16-byte key is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { KeyFileCreate.keyx(ByteArray(16)) }
    }

    @Test
    fun credentialsCompareByTheirComposedKey() {
        // Non-ASCII letters and an emoji check that the String and CharArray overloads compose the
        // same key from the same text.
        val secret = "pässwörd 🔑"
        assertTrue(Credentials.password(secret).sameKeyAs(Credentials.password(secret.toCharArray())))
        assertTrue(Credentials.passwordAndKeyFile(secret, key).sameKeyAs(Credentials.passwordAndKeyFile(secret.toCharArray(), key)))
        assertFalse(Credentials.password(secret).sameKeyAs(Credentials.password("pässwörd")))
        // Adding a key file to the same password changes the composed key.
        assertFalse(Credentials.password(secret).sameKeyAs(Credentials.passwordAndKeyFile(secret, key)))
        assertFalse(Credentials.keyFile(key).sameKeyAs(Credentials.passwordAndKeyFile(secret, key)))
        // The key file is copied in, and one component is usable again and again until wiped.
        val mine = key.copyOf()
        val byFile = Credentials.keyFile(mine)
        // Zeroing the caller's array after construction leaves byFile still matching, so it does
        // not depend on that array.
        mine.fill(0)
        assertTrue(byFile.sameKeyAs(Credentials.keyFile(key)))
        // A second comparison still succeeds, so a comparison does not use up the component.
        assertTrue(byFile.sameKeyAs(Credentials.keyFile(key)))
        byFile.wipe()
        // After wipe the component no longer matches the same key file.
        assertFalse(byFile.sameKeyAs(Credentials.keyFile(key)))
    }
}
