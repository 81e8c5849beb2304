/*
 * Covers entry history and attachments. Renames through updateEntry pile up history snapshots,
 * which are then restored, deleted singly or all at once, and trimmed by the HistoryMaxItems and
 * HistoryMaxSize limits read from imported XML metadata. Attachments are added, replaced by name,
 * read back by ref with size and hash, removed, and checked to survive a save that compacts the
 * pool.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class HistoryAttachmentsTest {
    private val cheap = KdbxFormat(KdbxCipher.AES256_CBC, true, KdfParameters.AesKdf(2))

    /**
     * Returns the new database paired with the uuid of its single entry, titled "t0".
     */
    private fun oneEntry(db: KdbxDatabase = Kdbx.create("V", format = cheap)): Pair<KdbxDatabase, String> {
        val out = KdbxEdit.addEntry(db, db.root.uuid, "t0", "", "")
        return out to out.root.entries[0].uuid
    }

    /**
     * Each rename snapshots the previous title, so n renames add n history items.
     */
    private fun retitle(db: KdbxDatabase, id: String, vararg titles: String): KdbxDatabase =
        titles.fold(db) { d, t -> KdbxEdit.updateEntry(d, id, EntryDraft.of(d.root.entries[0]).copy(title = t)) }

    private fun KdbxDatabase.historyTitles() = root.entries[0].history.map { it.title }

    private fun imported(maxItems: Int, maxSize: Long): KdbxDatabase {
        // Tests pass -1 for whichever limit they don't exercise.
        val xml = "<KeePassFile><Meta><HistoryMaxItems>$maxItems</HistoryMaxItems><HistoryMaxSize>$maxSize</HistoryMaxSize>" +
            "</Meta><Root><Group><UUID>AAAAAAAAAAAAAAAAAAAAAQ==</UUID><Name>R</Name></Group></Root></KeePassFile>"
        return (Kdbx.importXml(xml.encodeToByteArray()) as KdbxResult.Success).database
    }

    @Test
    fun restoreAndDeleteHistory() {
        val (db0, id) = oneEntry()
        // Renaming to t1 then t2 leaves t0 and t1 in history.
        val db = retitle(db0, id, "t1", "t2")
        assertEquals(listOf("t0", "t1"), db.historyTitles())
        val restored = KdbxEdit.restoreHistoryEntry(db, id, 0)
        assertEquals("t0", restored.root.entries[0].title)
        assertEquals(listOf("t0", "t1", "t2"), restored.historyTitles()) // the live state was kept
        // Index 1 (t1) is removed, leaving t0 and t2.
        assertEquals(listOf("t0", "t2"), KdbxEdit.deleteHistoryEntry(restored, id, 1).historyTitles())
        // Out-of-range indexes, 3 here and -1 below, return the same instance.
        assertSame(restored, KdbxEdit.deleteHistoryEntry(restored, id, 3))
        assertSame(restored, KdbxEdit.restoreHistoryEntry(restored, id, -1))
        assertTrue(KdbxEdit.deleteAllHistory(restored, id).historyTitles().isEmpty())
    }

    @Test
    fun historyTrimmedByMaxItemsAndMaxSize() {
        val (byItems, a) = oneEntry(imported(2, -1))
        // Four renames would store t0 through t3; a cap of 2 keeps only the newest two.
        assertEquals(listOf("t2", "t3"), retitle(byItems, a, "t1", "t2", "t3", "t4").historyTitles())
        val (none, n) = oneEntry(imported(0, -1))
        assertTrue(retitle(none, n, "t1").historyTitles().isEmpty())

        // Each version weighs 31 (keys Title+UserName+Password+URL+Notes = 29, title 2); an attachment shared
        // with the live entry is not counted again, so a cap of 100 keeps the three newest versions.
        val (bySize, b) = oneEntry(imported(-1, 100))
        val withAttachment = KdbxEdit.addAttachment(bySize, b, "big", ByteArray(500))
        // Three versions weigh 3 × 31 = 93 and fit under the cap of 100, while four would weigh
        // 124, so t0 is dropped.
        assertEquals(listOf("t1", "t2", "t3"), retitle(withAttachment, b, "t1", "t2", "t3", "t4").historyTitles())
    }

    @Test
    fun attachmentsAddReadRemove() {
        val (db0, id) = oneEntry()
        val db = KdbxEdit.addAttachment(db0, id, "a.txt", "hello".encodeToByteArray())
        val att = db.root.entries[0].attachments.single()
        assertEquals("a.txt", att.name)
        assertContentEquals("hello".encodeToByteArray(), db.attachmentData(att.ref))
        assertEquals(5, db.attachmentSize(att.ref))
        // The expected SHA-256 of the five bytes, written as lowercase hex.
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", db.attachmentSha256(att.ref))
        // A ref with no data returns null.
        assertNull(db.attachmentData(99))

        // Adding under an existing name replaces that attachment and gives it a new ref.
        val replaced = KdbxEdit.addAttachment(db, id, "a.txt", byteArrayOf(1, 2))
        val ref2 = replaced.root.entries[0].attachments.single().ref
        assertContentEquals(byteArrayOf(1, 2), replaced.attachmentData(ref2))
        assertTrue(KdbxEdit.removeAttachment(replaced, id, "a.txt").root.entries[0].attachments.isEmpty())

        // A history snapshot shares the live entry's ref; stripping it from history keeps the live one.
        val snap = KdbxEdit.setEntryField(db, id, "Title", "t1", false).let {
            KdbxEdit.updateEntry(it, id, EntryDraft.of(it.root.entries[0]).copy(title = "t2"))
        }
        val stripped = KdbxEdit.removeAttachmentFromHistory(snap, att.ref)
        assertTrue(stripped.root.entries[0].history.single().attachments.isEmpty())
        assertEquals(listOf(att), stripped.root.entries[0].attachments)
        // Nothing is left to strip, so the same instance comes back.
        assertSame(stripped, KdbxEdit.removeAttachmentFromHistory(stripped, att.ref))

        // After a save the pool is compacted (the replaced slot dropped) and the data still reads back.
        val file = Kdbx.write(KdbxEdit.addAttachment(replaced, id, "b.bin", byteArrayOf(1, 2)), Credentials.password("k"))
        val back = (Kdbx.read(file, Credentials.password("k")) as KdbxResult.Success).database
        val atts = back.root.entries[0].attachments
        assertEquals(listOf("a.txt", "b.bin"), atts.map { it.name })
        // Both refs must read back the same bytes after the reload.
        atts.forEach { assertContentEquals(byteArrayOf(1, 2), back.attachmentData(it.ref)) }
    }
}
