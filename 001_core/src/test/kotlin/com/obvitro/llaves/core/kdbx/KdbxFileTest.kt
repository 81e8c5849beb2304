package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.Argon2Variant
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class KdbxFileTest {
    private val pw = Credentials.password("pw")

    private fun resource(name: String) = javaClass.getResource("/interop/$name")!!.readBytes()

    private fun open(bytes: ByteArray, credentials: Credentials): KdbxDatabase =
        assertIs<KdbxResult.Success>(Kdbx.read(bytes, credentials)).database

    private fun KdbxDatabase.entry(title: String) = root.allEntries().single { it.title == title }

    @Test
    fun createWriteAndReadEveryCipherAndKdf() {
        val kdfs = listOf(
            KdfParameters.AesKdf(10),
            KdfParameters.Argon2(Argon2Variant.D, 64, 1, 1, 0x13),
            KdfParameters.Argon2(Argon2Variant.ID, 64, 2, 2, 0x13),
        )
        for (cipher in KdbxCipher.entries) for (kdf in kdfs) {
            val format = KdbxFormat(cipher, compressed = cipher != KdbxCipher.TWOFISH, kdf)
            val created = Kdbx.create("Vault $cipher", format = format)
            val db = KdbxEdit.addEntry(created, created.root.uuid, "Mail", "ann", "s3cret", "https://m.example")
            val bytes = Kdbx.write(db, pw)
            assertEquals(kdf, Kdbx.peekKdf(bytes))
            val back = open(bytes, pw)
            assertEquals(format, back.format)
            assertEquals("Vault $cipher", back.name)
            val mail = back.entry("Mail")
            assertEquals(listOf("ann", "s3cret", "https://m.example"), listOf(mail.username, mail.password, mail.url))
        }
        // A KDF outside the limits is refused before a file is written.
        val bad = Kdbx.create("V", format = KdbxFormat(KdbxCipher.AES256_CBC, true, KdfParameters.AesKdf(0)))
        assertIs<KdbxError.Unsupported>(assertFailsWith<KdbxParseException> { Kdbx.write(bad, pw) }.error)
    }

    @Test
    fun wrongKeysAndDamagedFilesAreFailures() {
        val keyFile = keyFileKey(KeyFileCreate.keyx())
        val db = Kdbx.create("V", format = KdbxFormat(KdbxCipher.CHACHA20, false, KdfParameters.AesKdf(10)))
        val bytes = Kdbx.write(db, Credentials.passwordAndKeyFile("pw", keyFile))
        open(bytes, Credentials.passwordAndKeyFile("pw".toCharArray(), keyFile))
        val wrong = KdbxResult.Failure(KdbxError.WrongCredentials)
        assertEquals(wrong, Kdbx.read(bytes, pw))
        assertEquals(wrong, Kdbx.read(bytes, Credentials.keyFile(keyFile)))
        assertEquals(wrong, Kdbx.read(bytes, Credentials.passwordAndKeyFile("PW", keyFile)))
        assertEquals(wrong, Kdbx.read(resource("keepassxc-31.kdbx"), Credentials.password("interop-pass")))

        fun failure(b: ByteArray) = assertIs<KdbxResult.Failure>(Kdbx.read(b, pw)).error
        assertIs<KdbxError.Malformed>(failure("not a vault".encodeToByteArray()))
        assertIs<KdbxError.Malformed>(failure(bytes.copyOf(60)))
        // A changed header byte fails its SHA-256; a changed payload byte fails its block HMAC.
        assertIs<KdbxError.Malformed>(failure(bytes.copyOf().also { it[20] = (it[20] + 1).toByte() }))
        assertIs<KdbxError.Malformed>(
            assertIs<KdbxResult.Failure>(
                Kdbx.read(bytes.copyOf().also { it[it.size - 40] = (it[it.size - 40] + 1).toByte() }, Credentials.passwordAndKeyFile("pw", keyFile)),
            ).error,
        )
        val v5 = bytes.copyOf(12).also { it[10] = 5 }
        assertIs<KdbxError.Unsupported>(failure(v5))
        assertNull(Kdbx.peekKdf(v5))
        assertNull(Kdbx.peekKdf("not a vault".encodeToByteArray()))
    }

    @Test
    fun kdbx31KdfIsPeekedAndItsLimitsKept() {
        val file = resource("keepassxc-31.kdbx")
        assertEquals(KdfParameters.AesKdf(1_282_051), Kdbx.peekKdf(file))
        // Header field 6 holds the AES-KDF rounds; all ones read as a negative count.
        var p = 12
        while (file[p].toInt() != 6) p += 3 + (file[p + 1].toInt() and 0xFF) + ((file[p + 2].toInt() and 0xFF) shl 8)
        val unsafe = file.copyOf().also { b -> for (i in 3..10) b[p + i] = -1 }
        assertNull(Kdbx.peekKdf(unsafe))
        assertIs<KdbxError.Unsupported>(assertIs<KdbxResult.Failure>(Kdbx.read(unsafe, pw)).error)
    }

    /**
     * Files written by KeePassXC 2.7.4 (keepassxc-cli):
     * - keepassxc-31.kdbx: `db-create -p -t 100 --set-key-file keepassxc-31.keyx` (KDBX 3.1, AES, AES-KDF),
     *   then `mkdir Mail`, `add -u alice --url https://alice.example --notes … -p Mail/Alice`, `add -u bob -p Bob`,
     *   `attachment-import … Bob note.txt note.txt`.
     * - keepassxc-4.kdbx: written here (ChaCha20, Argon2id), then `add -u carol --url https://carol.example -p Carol`
     *   and `attachment-import … Carol note.txt note.txt`, which made KeePassXC save it again as KDBX 4.
     * Both have the password "interop-pass". Files written here were opened with keepassxc-cli by hand.
     */
    @Test
    fun opensFilesWrittenByKeePassXC() {
        val key = keyFileKey(resource("keepassxc-31.keyx"))
        val db31 = open(resource("keepassxc-31.kdbx"), Credentials.passwordAndKeyFile("interop-pass", key))
        assertEquals(listOf("Bob"), db31.root.entries.map { it.title })
        val alice = db31.root.groups.single { it.name == "Mail" }.entries.single()
        assertEquals(
            listOf("Alice", "alice", "xc-alice-pw", "https://alice.example", "line 1\nline \"2\""),
            listOf(alice.title, alice.username, alice.password, alice.url, alice.notes),
        )
        // KDBX 3.1 stores ISO-8601 times.
        assertEquals(Instant.parse("2026-12-18T04:13:20Z").epochSecond, alice.createdUnix)
        val bob = db31.entry("Bob")
        assertEquals("xc-bob-pw", bob.password)
        val note = "hello from keepassxc\n".encodeToByteArray()
        assertContentEquals(note, db31.attachmentData(bob.attachments.single { it.name == "note.txt" }.ref))

        val db4 = open(resource("keepassxc-4.kdbx"), Credentials.password("interop-pass"))
        val argon2id = KdfParameters.Argon2(Argon2Variant.ID, 1024, 2, 2, 0x13)
        assertEquals(KdbxFormat(KdbxCipher.CHACHA20, true, argon2id), db4.format)
        val carol = db4.entry("Carol")
        assertEquals(listOf("carol", "xc-carol-pw", "https://carol.example"), listOf(carol.username, carol.password, carol.url))
        assertContentEquals(note, db4.attachmentData(carol.attachments.single { it.name == "note.txt" }.ref))
        assertEquals("here-pw", db4.entry("Written here").password)
        // Saved again here, their file still opens with the same content.
        val again = open(Kdbx.write(db4, pw), pw)
        assertEquals(db4.root, again.root)
        assertContentEquals(note, again.attachmentData(again.entry("Carol").attachments.single().ref))
    }
}
