/*
 * Tests read-only queries over the model: entry suggestions and tag editing, group ordering and
 * move targets, icon catalog search and gallery lookup, KDF limit checks, and how notes visibility
 * is applied. Vaults are built in memory from the fast format and the draft template and then
 * queried directly. Only the KDF and notes tests also write a file, and only the notes test reads
 * it back.
 */
package com.obvitro.llaves.core.model

import com.obvitro.llaves.core.crypto.Argon2Variant
import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.EntryDraft
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.core.kdbx.KdbxResult
import com.obvitro.llaves.core.kdbx.create
import com.obvitro.llaves.core.kdbx.recycleBinUuid
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelQueriesTest {
    /**
     * Ten AES-KDF rounds and no compression keep the save in the notes test cheap.
     */
    private val fast = KdbxFormat(KdbxCipher.AES256_CBC, false, KdfParameters.AesKdf(10))
    /**
     * Template entry; tests copy it to vary title, tags, custom fields and notes visibility.
     */
    private val draft = EntryDraft("Mail", "bob", "pw", "", "")

    @Test
    fun suggestionsTagsAndGroupOrderFromAVault() {
        var db = Kdbx.create("t", format = fast)
        val rootId = db.root.uuid
        // Group names are in mixed case and unsorted, so alphabetical order must ignore case.
        for (name in listOf("Beta", "zed", "alpha")) db = KdbxEdit.addGroup(db, rootId, name)
        val zed = db.root.groups.first { it.name == "zed" }
        db = KdbxEdit.addGroup(db, zed.uuid, "inner")
        db = KdbxEdit.createEntry(db, rootId, draft.copy(tags = "Work; home", customFields = listOf(EntryField("PIN", "1", true))))
        db = KdbxEdit.createEntry(db, rootId, draft.copy(title = "Bank", tags = "work,Bank", customFields = listOf(EntryField("Card", "3", false), EntryField("PIN", "2", true))))
        db = KdbxEdit.createEntry(db, rootId, draft.copy(title = "Shop", username = "alice"))
        // Shop goes to the recycle bin, yet alice is still suggested, so entries in the bin count
        // toward suggestions.
        db = KdbxEdit.deleteEntry(db, db.root.entries.first { it.title == "Shop" }.uuid)
        val root = db.root
        val bin = db.recycleBinUuid()

        // First spelling kept per lowercase form, sorted case-insensitively; most-used first.
        assertEquals(listOf("Bank", "home", "Work"), EntrySuggestions.tags(root))
        // bob is used by two entries and alice by one, so bob comes first.
        assertEquals(listOf("bob", "alice"), EntrySuggestions.usernames(root))
        // PIN appears on two entries and Card on one.
        assertEquals(listOf("PIN", "Card"), EntrySuggestions.customFieldNames(root))
        // Names starting with the query come before bojo, which only contains it. Jo, which equals
        // the query ignoring case, is left out.
        assertEquals(listOf("john", "JOHNNY", "bojo"), EntrySuggestions.matches("jo", listOf("bojo", "john", "Jo", "JOHNNY")))
        // The query is trimmed before matching, and max caps the result.
        assertEquals(listOf("john"), EntrySuggestions.matches(" jo ", listOf("bojo", "john"), max = 1))
        assertEquals(emptyList(), EntrySuggestions.matches(" ", listOf("a")))
        // The last tag is the trimmed text after the final comma or semicolon.
        assertEquals("c", EntrySuggestions.lastTag("a, b; c "))
        // Only the last tag is replaced; earlier tags and their separators are kept.
        assertEquals("a, b; Cat", EntrySuggestions.withLastTag("a, b; c", "Cat"))
        assertEquals("Cat", EntrySuggestions.withLastTag("ca", "Cat"))
        // Splits on semicolons, trims each part and drops empty ones, while a space inside a tag
        // is kept.
        assertEquals(listOf("x", "y z"), Tags.split(" x;;y z\t"))

        // Recycle bin last, then case-insensitive names; move targets skip the bin and the moving subtree.
        assertEquals(listOf("alpha", "Beta", "zed", "Recycle Bin"), GroupOrder.alphabetical(root.groups, bin).map { it.name })
        assertEquals(listOf("alpha", "Beta", "zed", "Recycle Bin"), GroupOrder.alphabeticalTree(root, bin).groups.map { it.name })
        assertEquals(
            listOf("Root" to 0, "alpha" to 1, "Beta" to 1),
            GroupOrder.moveTargets(root, bin, alphabetical = true, movingGroupUuid = zed.uuid).map { it.first.name to it.second },
        )
        assertEquals(
            listOf("Root", "Beta", "zed", "inner", "alpha"),
            GroupOrder.moveTargets(root, bin, alphabetical = false).map { it.first.name },
        )
    }

    @Test
    fun iconCatalogSearchAndGalleryIndex() {
        val ids = { q: String -> IconCatalog.search(q).map { it.id } }
        // A primary exact tag (8) beats a whole word or a later exact tag (6); ties keep catalog order.
        val add = ids("add")
        assertTrue(add.indexOf("snf-sign-add") in 0 until add.indexOf("i8-add-column"))
        assertTrue(add.indexOf("i8-add-column") < add.indexOf("i8-add-database"))
        assertEquals("C00_Password", ids("key").first())
        assertTrue("C00_Password" in ids("passw"))
        // Case, accents and surrounding spaces are ignored, so both spellings give the same
        // results.
        assertEquals(ids("contraseña"), ids("  CONTRASENA "))
        assertTrue("C00_Password" in ids("contraseña"))
        // Every word of the query must match, so one unknown word gives nothing.
        assertEquals(emptyList(), ids("key zzqqxx"))
        // A blank query returns the whole catalog.
        assertEquals(IconCatalog.icons.size, ids(" ").size)
        // Accents and case are ignored, and the words may come in any order.
        assertTrue(IconCatalog.nameMatches("My Email", "ÁIL my"))
        assertFalse(IconCatalog.nameMatches("My Email", " "))

        // The icon loader is handed in by the caller; icons it cannot load are skipped.
        val gallery = IconCatalog.gallery
        assertTrue(gallery.size > 2 && gallery.all { it.standardIndex == null })
        val loaded = mutableListOf<String>()
        // The loader records each id it is asked for and returns null for the second gallery icon,
        // so that icon can never be found.
        val index = GalleryIconIndex { id -> loaded += id; if (id == gallery[1].id) null else "png:$id".encodeToByteArray() }
        assertEquals(gallery[2].id, index.idOf("png:${gallery[2].id}".encodeToByteArray()))
        assertNull(index.idOf("png:${gallery[1].id}".encodeToByteArray()))
        assertNull(index.idOf(byteArrayOf(1, 2)))
        // Across three lookups, the loader ran exactly as many times as there are gallery icons.
        assertEquals(gallery.size, loaded.size)
    }

    @Test
    fun kdfLimits() {
        val ok = KdfParameters.Argon2(Argon2Variant.ID, memoryKiB = 32, iterations = 1, parallelism = 4, version = 0x13)
        assertNull(KdfParameters.problem(ok))
        assertNull(KdfParameters.problem(KdfParameters.AesKdf(Int.MAX_VALUE.toLong())))
        // Four lanes need 32 KiB, so 31 fails the per-lane check.
        assertEquals("Argon2 memory below 8 KiB per lane", KdfParameters.problem(ok.copy(memoryKiB = 31)))
        // 7 KiB gets its own message.
        assertEquals("Argon2 memory of 7 KiB", KdfParameters.problem(ok.copy(memoryKiB = 7)))
        // Anything above 4 * 1024 * 1024 KiB is refused.
        assertNotNull(KdfParameters.problem(ok.copy(memoryKiB = 4 * 1024 * 1024 + 1)))
        assertEquals("Argon2 iterations 0", KdfParameters.problem(ok.copy(iterations = 0)))
        // 1025 lanes are refused even with memory to spare.
        assertEquals("Argon2 parallelism 1025", KdfParameters.problem(ok.copy(memoryKiB = 1 shl 20, parallelism = 1025)))
        assertEquals("AES-KDF rounds 0", KdfParameters.problem(KdfParameters.AesKdf(0)))
        // AES-KDF rounds up to Int.MAX_VALUE pass, and one more is refused.
        assertNotNull(KdfParameters.problem(KdfParameters.AesKdf(Int.MAX_VALUE + 1L)))
        // A save with out-of-limit costs is refused rather than written.
        val db = Kdbx.create("k", format = fast.copy(kdf = ok.copy(iterations = 0)))
        assertFails { Kdbx.write(db, Credentials.password("pw")) }
    }

    @Test
    fun notesVisibilitySurvivesASaveAndAppliesTheDefault() {
        val table = NotesVisibility.entries.map { it.hides(true) to it.hides(false) }
        // DEFAULT follows the vault default, HIDDEN always hides, and SHOWN never hides.
        assertEquals(listOf(true to false, true to true, false to false), table)
        var db = Kdbx.create("n", format = fast)
        for ((title, v) in listOf("d" to NotesVisibility.DEFAULT, "h" to NotesVisibility.HIDDEN, "s" to NotesVisibility.SHOWN)) {
            db = KdbxEdit.createEntry(db, db.root.uuid, draft.copy(title = title, notes = "n", notesVisibility = v))
        }
        val creds = Credentials.password("pw")
        // The entries are written and read back, so each visibility setting must survive the file
        // format.
        val back = (Kdbx.read(Kdbx.write(db, creds), creds) as KdbxResult.Success).database.root.entries
        assertEquals(
            mapOf("d" to NotesVisibility.DEFAULT, "h" to NotesVisibility.HIDDEN, "s" to NotesVisibility.SHOWN),
            back.associate { it.title.orEmpty() to it.notesVisibility },
        )
        // Only the DEFAULT entry changes with the vault default; HIDDEN and SHOWN ignore it.
        assertEquals(listOf(true, true, false), back.map { it.notesHidden(hideNotesByDefault = true) })
        assertEquals(listOf(false, true, false), back.map { it.notesHidden(hideNotesByDefault = false) })
    }
}
