/*
 * Tests Kdbx.merge, tryMerge, unsavedChanges, draftItem and draftWithout on small vaults that all
 * start from one shared base. Every timestamp comes from KdbxTestClock, which at() pins to a fixed
 * base plus an offset in seconds, so the order of at() calls decides which side of a conflict is
 * newer. unpin resets the clock after each test, so no pinned time leaks into later tests. base()
 * builds entries Mail and Bank at offset 0. Each test then edits copies of it at later offsets and
 * merges or slices the results.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(TestClockApi::class)
class MergeTest {
    /**
     * Ten AES-KDF rounds keep the save and read in the conflict test cheap.
     */
    private val format = KdbxFormat(KdbxCipher.AES256_CBC, true, KdfParameters.AesKdf(10))

    @AfterTest
    fun unpin() {
        KdbxTestClock.reset()
    }

    /**
     * Each later offset stamps changes as newer, so at(200) edits win over at(100) edits in a
     * merge.
     */
    private fun at(t: Long) = KdbxTestClock.pin { 1_800_000_000L + t }

    private fun KdbxDatabase.entry(title: String) = root.allEntries().single { it.title == title }

    private fun KdbxDatabase.titles() = root.allEntries().map { it.title }.toSet()

    /**
     * Rebuilds a draft from the entry's current fields with only the password changed; the
     * replaced state ends up in the entry's history, as the history assertions show.
     */
    private fun edit(db: KdbxDatabase, title: String, password: String) =
        db.entry(title).let { KdbxEdit.updateEntry(db, it.uuid, EntryDraft.of(it).copy(password = password)) }

    private fun base(): KdbxDatabase {
        at(0)
        val db = Kdbx.create("Shared", format = format)
        // Both entries are stamped at offset 0, before any edit the tests make.
        return KdbxEdit.addEntry(KdbxEdit.addEntry(db, db.root.uuid, "Mail", "ann", "base"), db.root.uuid, "Bank", "ann", "bank")
    }

    @Test
    fun conflictingEditKeepsTheNewerAndUnionsHistory() {
        val base = base()
        at(100)
        val local = edit(base, "Mail", "local")
        at(200)
        // The other side edits the same entry later (200 against 100) and adds New, so the merge
        // meets one conflict and one addition.
        val other = edit(base, "Mail", "other").let { KdbxEdit.addEntry(it, it.root.uuid, "New", "bob", "new") }

        val merged = Kdbx.merge(local, other)
        // One entry added (New), one updated (Mail, replaced by the newer side), and changed is
        // true.
        assertEquals(listOf(1, 1, true), listOf(merged.added, merged.updated, merged.changed))
        val mail = merged.database.entry("Mail")
        assertEquals("other", mail.password)
        // The losing local password joins the history next to the shared base version, so no
        // version is lost.
        assertEquals(listOf("base", "local"), mail.history.map { it.password })
        // merge leaves its input unchanged.
        assertEquals("local", local.entry("Mail").password)
        // Protected values of the other side survive a save of the merged vault.
        val saved = assertIs<KdbxResult.Success>(Kdbx.read(Kdbx.write(merged.database, Credentials.password("p")), Credentials.password("p")))
        assertEquals(merged.database.root, saved.database.root)

        // The other way round the newer local side stays and the older one joins its history.
        val reverse = assertIs<MergeOutcome.Success>(Kdbx.tryMerge(other, local)).result
        // Merging local into other adds nothing and updates nothing, because other already has New
        // and the newer Mail.
        assertEquals(listOf(0, 0), listOf(reverse.added, reverse.updated))
        assertEquals("other", reverse.database.entry("Mail").password)
        assertEquals(listOf("base", "local"), reverse.database.entry("Mail").history.map { it.password })
        // Merging local back into the merged result changes nothing, since its state is already
        // there.
        assertFalse(Kdbx.merge(merged.database, local).changed)
        // A copy of local whose source is null merges into local as local itself, with zero
        // counts.
        assertEquals(Kdbx.merge(local, local.copy(source = null)), MergeResult(local, 0, 0))
    }

    @Test
    fun synchronizeAppliesDeletionsNotOutdatedByAnEdit() {
        val base = base()
        at(300)
        // The other side deletes both entries permanently at 300; local then edits Mail at 400,
        // after those deletions.
        val other = base.let { KdbxEdit.deleteEntryPermanently(it, it.entry("Bank").uuid) }
            .let { KdbxEdit.deleteEntryPermanently(it, it.entry("Mail").uuid) }
        at(400)
        val local = edit(base, "Mail", "after delete")

        // The default mode ignores the other side's deletions, so both entries stay.
        assertEquals(setOf("Mail", "Bank"), Kdbx.merge(local, other).database.titles())
        val synced = assertIs<MergeOutcome.Success>(Kdbx.tryMerge(local, other, MergeMode.Synchronize)).result.database
        // Synchronize applies Bank's deletion but keeps Mail, because its edit at 400 is newer
        // than its deletion at 300.
        assertEquals(setOf("Mail"), synced.titles())
        // The tombstones travel on: synchronizing the result into the old base drops Bank there too.
        val onBase = Kdbx.merge(base, synced, MergeMode.Synchronize).database
        assertEquals(setOf("Mail"), onBase.titles())
        assertEquals("after delete", onBase.entry("Mail").password)
    }

    @Test
    fun unsavedChangesCarryOnlyWhatChanged() {
        val saved = base()
        at(100)
        val current = edit(saved, "Mail", "changed")
            .let { KdbxEdit.addEntry(it, it.root.uuid, "New", "bob", "new") }
            .let { KdbxEdit.deleteEntryPermanently(it, it.entry("Bank").uuid) }
        // The delta holds only changed entries. Bank's deletion adds no entry to it, yet it still
        // removes Bank when the delta is merged below.
        val delta = Kdbx.unsavedChanges(saved, current)!!
        assertEquals(setOf("Mail", "New"), delta.titles())
        // Comparing a vault with itself gives an empty delta rather than null.
        assertTrue(Kdbx.unsavedChanges(saved, saved)!!.root.allEntries().isEmpty())
        // A current vault without a source gives null instead of a delta.
        assertNull(Kdbx.unsavedChanges(saved, current.copy(source = null)))

        // Someone else saved meanwhile: the delta merges into their file with edit, add and delete.
        at(150)
        // A second writer adds Theirs to the saved vault at 150, after the local changes were
        // made.
        val disk = KdbxEdit.addEntry(saved, saved.root.uuid, "Theirs", "eve", "t")
        // Synchronize is needed here so the delta's deletion of Bank takes effect on the disk
        // copy.
        val merged = Kdbx.merge(disk, delta, MergeMode.Synchronize).database
        assertEquals(setOf("Mail", "New", "Theirs"), merged.titles())
        assertEquals("changed", merged.entry("Mail").password)
    }

    @Test
    fun draftSlicesKeepOrDropOneBlock() {
        val base = base()
        val withGroup = KdbxEdit.addGroup(base, base.root.uuid, "Work")
        val work = withGroup.root.groups.single()
        val draft = KdbxEdit.addEntry(withGroup, work.uuid, "VPN", "ann", "vpn")
        val vpn = draft.entry("VPN").uuid

        // A slice for one entry holds only that entry, inside a copy of its parent group Work.
        val item = Kdbx.draftItem(draft, vpn)!!
        assertEquals("vpn", item.root.allEntries().single().password)
        assertEquals("Work", item.root.groups.single().name)
        // Without VPN, the draft still has Mail and Bank.
        assertEquals(setOf("Mail", "Bank"), Kdbx.draftWithout(draft, vpn)!!.titles())
        // A slice for a group uuid holds the group but none of its entries, even though VPN lives
        // in Work.
        val group = Kdbx.draftItem(draft, work.uuid)!!
        assertEquals(listOf("Work"), group.root.groups.map { it.name })
        assertTrue(group.root.allEntries().isEmpty())
        // A database without a source gives no slice.
        assertNull(Kdbx.draftItem(draft.copy(source = null), vpn))
    }
}
