/*
 * Tests vault-level helpers: custom icons, name, description and master-key stamps, custom data,
 * ClockCheck, field references, reference cleanup before deletion, copying entries and groups into
 * another vault, and saved searches. Tests start from the empty vault "V" or from referring(),
 * which adds entry A, entry B referring to A, and group G. Several checks use assertSame to show
 * that an edit which changes nothing returns the very same database, and others check that the
 * source vault is unchanged after an edit. Tests that pin KdbxTestClock reset it in finally, so a
 * failed assertion cannot leave a fixed time behind.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class VaultPartsTest {
    private val empty = Kdbx.create("V")
    private val rootId = empty.root.uuid

    private fun KdbxDatabase.entry(title: String) = root.allEntries().single { it.title == title }

    /** Entry A, entry B whose username and notes reference A, and a group G. */
    private fun referring(): KdbxDatabase {
        val a = KdbxEdit.addEntry(empty, rootId, "A", "ann", "pa")
        // A's uuid is written in uppercase into B's reference, so resolving the reference must
        // match it in that form.
        val id = a.root.entries[0].uuid.uppercase()
        // B's username refers to A's username by uuid (U@I). B's password wraps a lowercase
        // reference to A's password by title (p@t) in surrounding text.
        return KdbxEdit.addGroup(KdbxEdit.addEntry(a, rootId, "B", "{REF:U@I:$id}", "x {ref:p@t:A} y"), rootId, "G")
    }

    @Test
    fun customIcons() {
        val png = byteArrayOf(1, 2, 3)
        // The given name is stored trimmed, and the new id is a 32-character string.
        val (db, id) = KdbxEdit.addCustomIcon(empty, png, "  Bank ")
        assertEquals(32, id.length)
        assertEquals(listOf(id to "Bank"), db.customIcons().map { it.uuid to it.name })
        assertContentEquals(png, db.customIcon(id))
        // An unknown id gives null rather than throwing.
        assertNull(db.customIcon("00"))
        KdbxEdit.addOrReuseCustomIcon(db, png.copyOf(), "Other").let { (same, sameId) -> // a named match is kept as is
            assertSame(db, same)
            assertEquals(id, sameId)
        }

        val (unnamed, u) = KdbxEdit.addCustomIcon(db, byteArrayOf(9))
        // Reusing an unnamed icon with a name gives that icon the trimmed name and keeps its id,
        // so no third icon is added.
        val (named, same) = KdbxEdit.addOrReuseCustomIcon(unnamed, byteArrayOf(9), " Home ")
        assertEquals(u, same)
        assertEquals(listOf("Bank", "Home"), named.customIcons().map { it.name })
        // New data with no match adds a third icon with a new id.
        val (more, other) = KdbxEdit.addOrReuseCustomIcon(named, byteArrayOf(7))
        assertEquals(3, more.customIcons().size)
        assertNotEquals(u, other)
    }

    @Test
    @OptIn(TestClockApi::class)
    fun metaEditsAndClock() {
        val YEAR1 = 62_135_596_800L // KDBX times count from year 1
        val t = 2_100_000_000L // ahead of the wall clock that stamped `empty`
        try {
            KdbxTestClock.pin { t }
            val db = KdbxMetaEdit.setDescription(KdbxMetaEdit.setName(empty, "Work"), "mine")
            assertEquals(listOf("Work", "mine", "V"), listOf(db.name, db.description(), empty.name))
            // An empty name clears the name to null.
            assertNull(KdbxMetaEdit.setName(db, "").name)
            // New entries take their creation time from the pinned clock, in Unix seconds.
            assertEquals(t, KdbxEdit.addEntry(db, rootId, "E", "", "").root.entries[0].createdUnix)

            val stamped = KdbxMetaEdit.stampMasterKeyChanged(db)
            // masterKeyChanged counts from year 1, so the pinned t reads back as t + YEAR1.
            assertEquals(t + YEAR1, stamped.masterKeyChanged())
            KdbxTestClock.pin { t - 100 } // a clock running behind still moves the stamp forward
            // A clock 100 seconds behind the stamp gives one second past the previous stamp.
            assertEquals(t + YEAR1 + 1, KdbxMetaEdit.stampMasterKeyChanged(stamped).masterKeyChanged())
        } finally {
            KdbxTestClock.reset()
        }
        // After reset, nowSeconds follows the system clock again, within a minute.
        assertTrue(abs(KdbxClock.nowSeconds() - System.currentTimeMillis() / 1000) < 60)

        // Setting k twice keeps only the latest value, and adding j leaves k in place.
        val data = KdbxEdit.setCustomData(KdbxEdit.setCustomData(empty, "k", "1"), "k", "2")
        assertEquals(mapOf("k" to "2", "j" to "3"), KdbxEdit.setCustomData(data, "j", "3").metaCustomData())
    }

    @Test
    @OptIn(TestClockApi::class)
    fun clockChecks() {
        // A server skew of -300 seconds passes, while 301 is flagged.
        assertFalse(ClockCheck.serverSkewIsWrong(-300))
        assertTrue(ClockCheck.serverSkewIsWrong(301))
        val t = 2_000_000_000L
        val db = try {
            KdbxTestClock.pin { t }
            KdbxEdit.addEntry(empty, rootId, "E", "", "")
        } finally {
            KdbxTestClock.reset()
        }
        // futureChange reports a change stamped more than VAULT_TOLERANCE_SECONDS after the given
        // now: exactly at the tolerance it gives null, one second more gives the stamp t.
        assertNull(ClockCheck.futureChange(db, t - ClockCheck.VAULT_TOLERANCE_SECONDS))
        assertEquals(t, ClockCheck.futureChange(db, t - ClockCheck.VAULT_TOLERANCE_SECONDS - 1))
    }

    @Test
    fun fieldReferencesResolveAndInline() {
        val db = referring()
        val a = db.entry("A")
        val b = db.entry("B")
        assertEquals("ann", FieldReferences.resolve(b.username!!, db.root))
        // Lowercase references resolve too, and the text around a reference is kept.
        assertEquals("x pa y", FieldReferences.resolve(b.password!!, db.root))
        assertEquals("{REF:U@I:00}", FieldReferences.resolve("{REF:U@I:00}", db.root)) // no target: kept
        // referencedEntry finds the entry that B's username points to.
        assertEquals(a, b.referencedEntry(db.root))
        // A chain resolves through B to A; a self-reference stops.
        val chain = KdbxEdit.addEntry(db, rootId, "C", "{REF:U@I:${b.uuid}}", "{REF:P@T:C}")
        val c = chain.entry("C")
        assertEquals(listOf("ann", "{REF:P@T:C}"), listOf(c.username, c.password).map { FieldReferences.resolve(it!!, chain.root) })
        // L's username refers to itself three times, so resolving it cannot reach a plain value.
        val bomb = KdbxEdit.addEntry(empty, rootId, "L", "{REF:U@T:L}".repeat(3), "")
        val blown = FieldReferences.resolve(bomb.entry("L").username!!, bomb.root)
        // Resolution stops within MAX_RESOLVED_LENGTH and leaves an unresolved reference in place.
        assertTrue(blown.length in 1..FieldReferences.MAX_RESOLVED_LENGTH && "{REF:" in blown)

        // Only @I references count as referrers; inlining snapshots the referrer first.
        assertEquals(mapOf(a.uuid to listOf(b)), DeleteReferences.referrers(db, setOf(a.uuid)))
        val inlined = DeleteReferences.replaceWithValues(db, setOf(a.uuid))
        val after = KdbxEdit.deleteEntryPermanently(inlined, a.uuid).entry("B")
        assertEquals(listOf("ann", "x {ref:p@t:A} y"), listOf(after.username, after.password))
        // The referring version is saved into B's history before the value is written in.
        assertEquals(b.username, after.history.single().username)
        assertTrue(DeleteReferences.referrers(inlined, setOf(a.uuid)).isEmpty())

        val binned = KdbxEdit.deleteEntry(db, a.uuid)
        // Only A, moved to the recycle bin, is reported as being there.
        assertEquals(setOf(a.uuid), DeleteReferences.entriesInRecycleBin(binned))
        // Entries directly in the root are A and B, since G is empty.
        assertEquals(setOf(a.uuid, b.uuid), DeleteReferences.entriesInGroup(db, rootId))
    }

    @Test
    fun copyIntoAnotherVault() {
        val (withIcon, icon) = KdbxEdit.addCustomIcon(referring(), byteArrayOf(5, 5), "I")
        val b = withIcon.entry("B")
        val from = KdbxEdit.addAttachment(
            KdbxEdit.updateEntry(withIcon, b.uuid, EntryDraft.of(b).copy(customIconUuid = icon), false), b.uuid, "f", byteArrayOf(4),
        )
        val g = from.root.groups.single().uuid
        val into = Kdbx.create("T")
        // The duplicate uuid and the unknown "00" produce one copy only.
        val r = KdbxEdit.copyEntriesToVault(from, listOf(b.uuid, b.uuid, "00"), into, into.root.uuid)
        val copy = r.database.root.entries.single()
        assertEquals(listOf(copy.uuid), r.newUuids)
        // The copy gets a new uuid in the target vault.
        assertNotEquals(b.uuid, copy.uuid)
        assertEquals(listOf("ann", "x pa y"), listOf(copy.username, copy.password)) // references inlined
        // The attachment data and the custom icon's bytes travel with the copy, under the same
        // icon id.
        assertContentEquals(byteArrayOf(4), r.database.attachmentData(copy.attachments.single().ref))
        assertEquals(icon, copy.customIconUuid)
        assertContentEquals(byteArrayOf(5, 5), r.database.customIcon(icon))
        assertEquals("{REF:U@I:${from.entry("A").uuid.uppercase()}}", from.entry("B").username) // source untouched

        // Moving B into G gives G an entry, so copying the group can be checked.
        val moved = KdbxEdit.moveEntry(from, b.uuid, g)
        assertTrue(KdbxEdit.canTransferGroup(moved, g))
        // The root group and an unknown uuid cannot be transferred.
        assertFalse(KdbxEdit.canTransferGroup(moved, rootId))
        assertFalse(KdbxEdit.canTransferGroup(moved, "00"))
        val rg = KdbxEdit.copyGroupToVault(moved, g, into, into.root.uuid)
        val copied = rg.database.root.groups.single()
        assertEquals(listOf(copied.uuid), rg.newUuids)
        assertEquals("G", copied.name)
        // The entry inside the copied group also has its reference inlined.
        assertEquals("ann", copied.entries.single().username)
        val refused = KdbxEdit.copyGroupToVault(moved, rootId, into, into.root.uuid)
        // A refused copy returns the target vault instance itself, with no new uuids.
        assertSame(into, refused.database)
        assertTrue(refused.newUuids.isEmpty())
    }

    @Test
    fun copyInlinesReferencesInHistory() {
        val db = referring()
        val b = db.entry("B")
        // After this edit, B's current fields are plain text and the references remain only in its
        // history.
        val from = KdbxEdit.updateEntry(db, b.uuid, EntryDraft.of(b).copy(username = "now", password = "plain"))
        val into = Kdbx.create("T")
        val copy = KdbxEdit.copyEntriesToVault(from, listOf(b.uuid), into, into.root.uuid).database.root.entries.single()
        val old = copy.history.single()
        // Inlining also covers history versions: the old username and password are written in as
        // values.
        assertEquals(listOf("ann", "x pa y"), listOf(old.username, old.password))
        assertTrue(copy.history.none { v -> v.fields.any { "{REF:" in it.value } })
        assertEquals(b.username, from.entry("B").history.single().username) // source untouched
    }

    @Test
    fun savedSearches() {
        // Names are trimmed. A query with quotes, a backslash and an accented letter must read
        // back unchanged.
        val db = SavedSearches.add(SavedSearches.add(empty, " Work ", "tag:work"), "Q", "title:\"a b\" \\ \u00e9")
        assertEquals(mapOf("Work" to "tag:work", "Q" to "title:\"a b\" \\ \u00e9"), SavedSearches.of(db))
        // No-ops return the same instance: re-adding an identical search, a blank name, and
        // removing a name that is not there.
        assertSame(db, SavedSearches.add(db, "Work", "tag:work"))
        assertSame(db, SavedSearches.add(db, "  ", "x"))
        assertSame(db, SavedSearches.remove(db, "none"))
        val replaced = SavedSearches.add(db, "Work", "tag:job")
        // Replacing a query keeps the search in its first position.
        assertEquals(listOf("Work" to "tag:job", "Q" to "title:\"a b\" \\ \u00e9"), SavedSearches.of(replaced).toList())
        assertEquals(listOf("Q"), SavedSearches.of(SavedSearches.remove(db, "Work")).keys.toList())
        // Custom data under the saved-search key that cannot be parsed gives an empty map instead
        // of failing.
        assertTrue(SavedSearches.of(KdbxEdit.setCustomData(empty, SavedSearches.CUSTOM_DATA_KEY, "{bad")).isEmpty())
    }
}
