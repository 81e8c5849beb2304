/*
 * Tests the entry-draft helpers. EditDraftStore keeps encrypted drafts in a folder indexed by
 * vault path. DraftAutosavePolicy decides when to save or delete. DraftChanges builds review
 * sections, and fieldsOn merges field by field at commit. DraftGate holds loaded drafts back until
 * the user asks to look.
 */
package com.obvitro.llaves.sync.drafts

import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.EntryDraft
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.sync.cheapFormat
import com.obvitro.llaves.sync.vaultWith
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DraftsTest {
    private val key = Credentials.password("pw")

    @Test
    fun `an entry draft is stored encrypted, found by its vault and read back`(@TempDir dir: File) {
        // One attachment carries bytes and one has null, and the name with a space checks that
        // file names survive encoding.
        val draft = EntryEditDraft(
            existingUuid = null, groupUuid = "g1", baseModifiedUnix = null,
            fields = EntryDraft("Bank", "ana", "secret", "", "notes"),
            attachments = listOf(DraftAttachment("a b.txt", byteArrayOf(1, 2)), DraftAttachment("kept.pdf", null)),
        )
        val store = EditDraftStore(dir)
        // The file is created and written first, then markPath ties it to the vault path so that
        // filesFor and waitingPaths can find it.
        val file = store.newEditFile("/vault.kdbx")
        store.write(file, EditDraftCodec.encode(draft, cheapFormat(), 1234, key))
        store.markPath("/vault.kdbx", file)
        assertEquals(listOf(file), store.filesFor("/vault.kdbx"))
        assertEquals(listOf("/vault.kdbx"), store.waitingPaths())
        val read = assertIs<DraftContent.Edit>(store.read(file, key))
        assertEquals(1234, read.savedAtUnix)
        val back = read.draft as EntryEditDraft
        assertEquals(draft.fields.password, back.fields.password)
        assertEquals(draft.attachments, back.attachments)
        // The wrong key gives the WrongKey result, not an exception.
        assertEquals(DraftContent.WrongKey, store.read(file, Credentials.password("other")))
        store.deleteAll("/vault.kdbx")
        assertEquals(emptyList(), store.filesFor("/vault.kdbx"))
    }

    @Test
    fun `a draft is saved once it holds still and deleted once nothing is modified`() {
        val policy = DraftAutosavePolicy()
        val draft = EntryEditDraft(null, null, null, EntryDraft("a", "", "", "", ""))
        // The first modified draft waits, and the same draft on the next call is saved. A third
        // call with no change does nothing, because it is already saved.
        assertEquals(DraftAutosavePolicy.Action.NONE, policy.next(draft, modified = true))
        assertEquals(DraftAutosavePolicy.Action.SAVE, policy.next(draft, modified = true))
        assertEquals(DraftAutosavePolicy.Action.NONE, policy.next(draft, modified = true))
        // Once nothing is modified and there is no draft, the saved draft is deleted.
        assertEquals(DraftAutosavePolicy.Action.DELETE, policy.next(null, modified = false))
    }

    @Test
    fun `the review lists the changed fields of an edit and what a vault draft would add`() {
        val db = vaultWith("Bank")
        val entry = db.root.entries.single()
        val base = EntryDraft.of(entry)
        // Edits an existing entry with base taken as the entry's current fields, changing only the
        // password.
        val edit = EntryEditDraft(entry.uuid, db.root.uuid, entry.modifiedUnix, base.copy(password = "new"), base = base)
        // Only the password row shows, marked secret, and the entry has not moved since base, so
        // neither warning flag is set.
        val section = DraftChanges.forEntry(edit, db).single()
        assertEquals(DraftSectionKind.EDITED_ENTRY, section.kind)
        assertEquals(listOf(DraftField.PASSWORD), section.rows.map { it.field })
        assertTrue(section.rows.single().secret)
        assertFalse(section.changedElsewhere || section.targetGone)

        val sealed = KdbxEdit.addEntry(db, db.root.uuid, "Mail", "ana", "pw")
        // Diffs the open vault against the vault draft's copy, which holds one extra entry, and
        // yields a single NEW_ENTRY section.
        val added = DraftChanges.forVault(db, sealed).single()
        assertEquals(DraftSectionKind.NEW_ENTRY to "Mail", added.kind to added.title)
    }

    @Test
    fun `at commit a draft keeps the live value of fields the user left and its own where touched`() {
        val base = EntryDraft("Bank", "ana", "old", "", "")
        val draft = EntryEditDraft("e1", null, 1, base.copy(password = "mine"), base = base)
        // The live entry now has username "ana.m" and password "theirs". The draft touched only
        // the password, so its value "mine" wins while the live username is kept.
        val merged = draft.fieldsOn(base.copy(username = "ana.m", password = "theirs"))
        assertEquals("ana.m" to "mine", merged.username to merged.password)
    }

    @Test
    fun `leftover drafts show only once the person looks, and a dismissed round's results are dropped`() {
        val shown = mutableListOf<List<String>>()
        val gate = DraftGate<String>(onAsking = {}, onShow = { shown += it })
        val round = gate.open()
        // Loaded results are held back, and onShow is not called yet.
        gate.loaded(round, listOf("/vault.kdbx"))
        assertEquals(emptyList(), shown)
        gate.lookNow()
        assertEquals(listOf(listOf("/vault.kdbx")), shown)
        val dismissed = gate.open()
        // notNow dismisses the newest round, so results that later arrive for it are dropped and
        // shown keeps one list.
        gate.notNow()
        gate.loaded(dismissed, listOf("/other.kdbx"))
        assertEquals(1, shown.size)
    }
}
