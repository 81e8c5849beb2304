/*
 * Exercises KdbxEdit's entry operations on KdbxDatabase values. Each edit returns a new database
 * and leaves its input untouched, and it returns the very same instance when nothing changes or
 * the target uuid is unknown, which the tests check with assertSame. Entries are built from plain
 * arguments or from an EntryDraft, read back through EntryDraft.of, and in one case saved and
 * reloaded. History snapshots, tags, recycle-bin deletes, moves, copies and clones are then
 * checked against the resulting trees.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.AutoTypeAssociation
import com.obvitro.llaves.core.model.EntryAutoType
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import com.obvitro.llaves.core.model.NotesVisibility
import com.obvitro.llaves.core.model.ProgramRestriction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EntryEditsTest {
    /**
     * A shared starting point; because edits never mutate it, each test can build on it without
     * any reset.
     */
    private val empty = Kdbx.create("V", format = KdbxFormat(KdbxCipher.CHACHA20, false, KdfParameters.AesKdf(2)))
    private val rootId = empty.root.uuid

    /**
     * single fails if the title is missing or appears more than once, so titles are unique within
     * each test.
     */
    private fun KdbxDatabase.entry(title: String) = root.allEntries().single { it.title == title }

    @Test
    fun addCreateAndSetFields() {
        val db = KdbxEdit.addEntry(empty, rootId, "Mail", "ann", "pw1", "https://m")
        assertTrue(empty.root.entries.isEmpty()) // the caller's database is never mutated
        val mail = db.entry("Mail")
        assertEquals(listOf("ann", "pw1", "https://m", ""), listOf(mail.username, mail.password, mail.url, mail.notes))
        // The standard Password field is stored protected.
        assertTrue(mail.fields.single { it.key == "Password" }.protected)
        // Group id "00" matches no group, so the input comes back unchanged.
        assertSame(db, KdbxEdit.addEntry(db, "00", "x", "", "", "")) // unknown group

        val pin = EntryField("PIN", "1234", true)
        // The draft also carries a custom field named "Password", which clashes with the standard
        // field.
        val draft = EntryDraft(
            "Bank", "bob", "pw2", "", "n", tags = "a;Work", expires = true, expiryUnix = 1_900_000_000L, iconId = 5,
            customIconUuid = "00112233445566778899aabbccddeeff", foregroundColor = "#FF0000",
            customFields = listOf(pin, EntryField("Password", "shadow", false)), notesVisibility = NotesVisibility.HIDDEN,
            autoType = EntryAutoType(false, "{PASSWORD}", listOf(AutoTypeAssociation("Win*", "{USERNAME}", "Firefox", restriction = ProgramRestriction.BROWSER))),
        )
        val created = KdbxEdit.createEntry(db, rootId, draft)
        // A custom field named like a standard one is dropped; everything else round-trips, also through a save.
        val saved = (Kdbx.read(Kdbx.write(created, Credentials.password("k")), Credentials.password("k")) as KdbxResult.Success).database
        // Both the in-memory entry and the reloaded entry must equal the draft with only the PIN
        // field left.
        for (bank in listOf(created.entry("Bank"), saved.entry("Bank"))) assertEquals(draft.copy(customFields = listOf(pin)), EntryDraft.of(bank))

        val set = KdbxEdit.setEntryField(db, mail.uuid, "PIN", "9", true)
        assertEquals(EntryField("PIN", "9", true), set.entry("Mail").customFields.single())
        // setEntryField also reaches standard keys such as Title.
        assertEquals("Mail2", KdbxEdit.setEntryField(set, mail.uuid, "Title", "Mail2", false).root.entries[0].title)
    }

    @Test
    fun updateSnapshotsHistoryOnlyForRealChanges() {
        val db = KdbxEdit.addEntry(empty, rootId, "A", "u", "p")
        val e = db.root.entries[0]
        val withPin = KdbxEdit.setEntryField(db, e.uuid, "PIN", "1", false)
        val draft = EntryDraft.of(withPin.root.entries[0]).copy(password = "p2", customFields = emptyList())
        val updated = KdbxEdit.updateEntry(withPin, e.uuid, draft)
        val now = updated.root.entries[0]
        assertEquals("p2", now.password)
        assertTrue(now.customFields.isEmpty())
        assertEquals(listOf("p"), now.history.map { it.password })
        assertEquals("1", now.history[0].field("PIN"))
        assertSame(updated, KdbxEdit.updateEntry(updated, e.uuid, draft)) // save without changes
        // With snapshotHistory off the title still changes, but no second snapshot is added.
        val quiet = KdbxEdit.updateEntry(updated, e.uuid, draft.copy(title = "B"), snapshotHistory = false)
        assertEquals(1, quiet.root.entries[0].history.size)
    }

    @Test
    fun qualityCheckAndTags() {
        var db = empty
        // Tags are written with both ";" and ", " as separators.
        for ((t, tags) in listOf("a" to "a;Work", "b" to "work, b", "c" to "x")) {
            db = KdbxEdit.createEntry(db, rootId, EntryDraft(t, "", "", "", "", tags = tags))
        }
        val a = db.entry("a").uuid
        val off = KdbxEdit.setQualityCheck(db, a, false)
        assertFalse(off.entry("a").qualityCheck)
        assertSame(off, KdbxEdit.setQualityCheck(off, a, false))
        assertTrue(KdbxEdit.setQualityCheck(off, a, true).entry("a").qualityCheck)

        // Removal ignores case, so "WORK" strips both "Work" and "work", and the remaining tags
        // keep their own text.
        val untagged = KdbxEdit.removeTag(db, "WORK")
        assertEquals(listOf("a", "b", "x"), listOf("a", "b", "c").map { untagged.entry(it).tags })
        // An entry without the tag keeps its modification time.
        assertEquals(db.entry("c").modifiedUnix, untagged.entry("c").modifiedUnix)
        assertSame(db, KdbxEdit.removeTag(db, "none"))
        // Removing an entry's only tag leaves an empty string.
        assertEquals("", KdbxEdit.removeTag(untagged, "x").entry("c").tags)
    }

    @Test
    fun deleteGoesToRecycleBinThenForGood() {
        val db = KdbxEdit.addEntry(KdbxEdit.addEntry(empty, rootId, "A", "", ""), rootId, "B", "", "")
        val (a, b) = db.root.entries.map { it.uuid }
        // No bin exists until the first delete creates a group named "Recycle Bin".
        assertNull(db.recycleBinUuid())
        val binned = KdbxEdit.deleteEntry(db, a)
        val bin = binned.root.findGroup(binned.recycleBinUuid()!!)!!
        assertEquals("Recycle Bin", bin.name)
        assertEquals(listOf(a), bin.entries.map { it.uuid })
        assertEquals(listOf(b), binned.root.entries.map { it.uuid })
        // A second delete of an entry already in the bin purges it and leaves a tombstone.
        val gone = KdbxEdit.deleteEntry(binned, a)
        assertTrue(gone.root.allEntries().none { it.uuid == a })
        // The purge shows up in the exported XML as a DeletedObject record.
        assertTrue(Kdbx.exportXml(gone)!!.contains("<DeletedObject>"))
        // Deleting permanently skips the bin, so none is created.
        val purged = KdbxEdit.deleteEntryPermanently(db, b)
        assertEquals(listOf(a), purged.root.allEntries().map { it.uuid })
        assertNull(purged.recycleBinUuid())
    }

    @Test
    fun moveCopyAndClone() {
        val base = KdbxEdit.addGroup(KdbxEdit.addEntry(empty, rootId, "A", "ann", "pw"), rootId, "G")
        val a = base.root.entries[0].uuid
        val g = base.root.groups[0].uuid
        val moved = KdbxEdit.moveEntry(base, a, g)
        assertEquals(listOf(a), moved.root.groups[0].entries.map { it.uuid })
        assertTrue(moved.root.entries.isEmpty())
        // Moving to the group the entry is already in returns the same instance.
        assertSame(moved, KdbxEdit.moveEntry(moved, a, g))

        val copied = KdbxEdit.copyEntry(base, a, g).root.groups[0].entries.single()
        assertNotEquals(a, copied.uuid)
        assertEquals(listOf("A", "ann", "pw"), listOf(copied.title, copied.username, copied.password))

        val withHistory = KdbxEdit.updateEntry(base, a, EntryDraft.of(base.root.entries[0]).copy(password = "pw2"))
        // A default clone gets a " - Clone" suffix on its live title and on every history title,
        // and it keeps the newest password.
        val clone = KdbxEdit.cloneEntry(withHistory, a).root.entries.single { it.uuid != a }
        assertEquals(listOf("A - Clone", "pw2"), listOf(clone.title, clone.password))
        assertEquals(listOf("A - Clone"), clone.history.map { it.title })
        // With referenceUserAndPassword set, username and password become {REF:...} references to
        // the source's uppercased uuid. With the first option null the title stays "A", and
        // includeHistory false leaves the history empty.
        val refDb = KdbxEdit.cloneEntry(withHistory, a, CloneOptions(null, referenceUserAndPassword = true, includeHistory = false))
        val ref = refDb.root.entries.single { it.uuid != a }
        assertEquals(listOf("A", "{REF:U@I:${a.uppercase()}}"), listOf(ref.title, ref.username))
        assertTrue(ref.history.isEmpty())
        // Resolving the reference against the root yields the source entry's current password.
        assertEquals("pw2", FieldReferences.resolve(ref.password!!, refDb.root))
    }
}
