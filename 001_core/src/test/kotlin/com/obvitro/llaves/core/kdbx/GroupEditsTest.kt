/*
 * Exercises KdbxEdit's group operations: adding, editing, sorting, moving with a drop position,
 * deep cloning, and deleting through the recycle bin. As with entry edits, each call returns a new
 * database, and a refused or no-op request returns the identical instance. Groups are found by
 * name through a level-by-level walk of the whole tree.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.KdbxDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class GroupEditsTest {
    private val empty = Kdbx.create("V")
    private val rootId = empty.root.uuid

    /**
     * Walks the tree one level at a time, stops when a level has no children, and requires the
     * name to be unique across all levels.
     */
    private fun KdbxDatabase.group(name: String): Group =
        generateSequence(listOf(root)) { gs -> gs.flatMap { it.groups }.ifEmpty { null } }.flatten().single { it.name == name }

    /**
     * Adds each name as a root child in argument order.
     */
    private fun withGroups(vararg names: String): KdbxDatabase =
        names.fold(empty) { db, n -> KdbxEdit.addGroup(db, rootId, n) }

    @Test
    fun addEditAndSort() {
        val db = withGroups("B", "a", "C")
        val b = db.group("B").uuid
        val nested = KdbxEdit.addGroup(KdbxEdit.addGroup(db, b, "z"), b, "y", notes = "n", iconId = 3)
        // A group added without an icon gets 48, while the nested "y" keeps the 3 passed in.
        assertEquals(Triple("n", 3, 48), nested.group("y").let { Triple(it.notes, it.iconId, db.group("B").iconId) })

        // The rename runs first and editGroup then applies to the same uuid. TriState(null) stores
        // an explicit null for enableSearching.
        val edited = KdbxEdit.editGroup(
            KdbxEdit.renameGroup(db, b, "Bee"), b, notes = "x", defaultAutoTypeSequence = "{URL}", enableAutoType = KdbxEdit.TriState(false),
            enableSearching = KdbxEdit.TriState(null), customIconUuid = "00112233445566778899aabbccddeeff",
        ).group("Bee")
        assertEquals(listOf("x", "{URL}", false, null, "00112233445566778899aabbccddeeff"),
            listOf(edited.notes, edited.defaultAutoTypeSequence, edited.enableAutoType, edited.enableSearching, edited.customIconUuid))
        // Picking a standard icon drops the custom one.
        val std = KdbxEdit.editGroup(nested, b, customIconUuid = "00112233445566778899aabbccddeeff")
        // Choosing a standard icon clears the custom icon uuid.
        assertNull(KdbxEdit.editGroup(std, b, iconId = 7).group("B").customIconUuid)

        val asc = KdbxEdit.sortGroups(nested, rootId, descending = false)
        // Sorting ignores case ("a" before "B") and recurses into subgroups.
        assertEquals(listOf("a", "B", "C"), asc.root.groups.map { it.name })
        assertEquals(listOf("y", "z"), asc.group("B").groups.map { it.name }) // recursive
        assertEquals(listOf("C", "B", "a"), KdbxEdit.sortGroups(nested, rootId, descending = true).root.groups.map { it.name })
    }

    @Test
    fun moveWithGroupDrop() {
        val db = withGroups("A", "B", "C")
        val (a, b, c) = db.root.groups.map { it.uuid }
        assertEquals(listOf("B", "C", "A"), KdbxEdit.moveGroup(db, a, c, GroupDrop.AFTER).root.groups.map { it.name })
        assertEquals(listOf("C", "A", "B"), KdbxEdit.moveGroup(db, c, a, GroupDrop.BEFORE).root.groups.map { it.name })
        val inside = KdbxEdit.moveGroup(db, a, b, GroupDrop.INSIDE)
        assertEquals(listOf("B", "C"), inside.root.groups.map { it.name })
        assertEquals(listOf(a), inside.group("B").groups.map { it.uuid })
        // Illegal or no-op moves hand back the same instance.
        assertSame(inside, KdbxEdit.moveGroup(inside, b, a, GroupDrop.INSIDE)) // into own subtree
        assertSame(db, KdbxEdit.moveGroup(db, rootId, a, GroupDrop.INSIDE))
        assertSame(db, KdbxEdit.moveGroup(db, a, rootId, GroupDrop.BEFORE))
        // A already sits just before B, so nothing changes.
        assertSame(db, KdbxEdit.moveGroup(db, a, b, GroupDrop.BEFORE))
        // C is already the last child of the root, so dropping it inside the root changes nothing.
        assertSame(db, KdbxEdit.moveGroup(db, c, rootId, GroupDrop.INSIDE))
    }

    @Test
    fun cloneDeepWithFreshIds() {
        val db0 = withGroups("A")
        val a = db0.group("A").uuid
        val db = KdbxEdit.addGroup(KdbxEdit.addEntry(db0, a, "E", "u", "p"), a, "S")
        // A cloned group gets a " - Copy" suffix, and its subgroups and entries all receive new
        // uuids.
        val clone = KdbxEdit.cloneGroup(db, a).group("A - Copy")
        assertNotEquals(a, clone.uuid)
        assertEquals(listOf("S"), clone.groups.map { it.name })
        assertNotEquals(db.group("S").uuid, clone.groups[0].uuid)
        val e = clone.entries.single()
        assertEquals(listOf("E", "p"), listOf(e.title, e.password))
        assertNotEquals(db.group("A").entries[0].uuid, e.uuid)
        // The root can't be cloned.
        assertSame(db, KdbxEdit.cloneGroup(db, rootId))
    }

    @Test
    fun deleteEmptyAndRecycleBinRules() {
        val db = KdbxEdit.addEntry(withGroups("A", "B", "C"), rootId, "E", "", "")
        val (a, b, c) = db.root.groups.map { it.uuid }
        // The root can't be deleted.
        assertSame(db, KdbxEdit.deleteGroup(db, rootId))
        // Deleting the entry first creates the bin; group A is then moved into it.
        val binned = KdbxEdit.deleteGroup(KdbxEdit.deleteEntry(db, db.root.entries[0].uuid), a)
        val binId = binned.recycleBinUuid()!!
        assertEquals(listOf("E"), binned.group("Recycle Bin").entries.map { it.title })
        assertEquals(listOf("A"), binned.group("Recycle Bin").groups.map { it.name })
        // The bin itself can't be transferred.
        assertFalse(KdbxEdit.canTransferGroup(binned, binId))
        // Deleting from inside the bin, or the bin itself, is permanent.
        assertTrue(KdbxEdit.deleteGroup(binned, a).root.findGroup(a) == null)
        assertNull(KdbxEdit.deleteGroup(binned, binId).recycleBinUuid())
        assertNull(KdbxEdit.deleteGroupPermanently(db, b).root.findGroup(b))

        // Emptying removes the bin's contents but keeps the bin and its uuid, and a second call is
        // a no-op.
        val emptied = KdbxEdit.emptyRecycleBin(binned)
        assertEquals(binId, emptied.recycleBinUuid())
        assertTrue(emptied.group("Recycle Bin").let { it.groups.isEmpty() && it.entries.isEmpty() })
        assertSame(emptied, KdbxEdit.emptyRecycleBin(emptied))

        // A group holding the bin can't go into it.
        val holding = KdbxEdit.moveGroup(binned, binId, c, GroupDrop.INSIDE)
        assertSame(holding, KdbxEdit.deleteGroup(holding, c))
        // C now contains the bin, so it is refused as a transfer too.
        assertFalse(KdbxEdit.canTransferGroup(holding, c))
    }

    @Test
    fun disabledRecycleBinPurges() {
        // An imported vault with the bin disabled, a root R and one child group G.
        val xml = "<KeePassFile><Meta><RecycleBinEnabled>False</RecycleBinEnabled></Meta><Root><Group>" +
            "<UUID>AAAAAAAAAAAAAAAAAAAAAQ==</UUID><Name>R</Name><Group><UUID>AAAAAAAAAAAAAAAAAAAAAg==</UUID>" +
            "<Name>G</Name></Group></Group></Root></KeePassFile>"
        val db0 = (Kdbx.importXml(xml.encodeToByteArray()) as KdbxResult.Success).database
        val db = KdbxEdit.addEntry(db0, db0.root.uuid, "E", "", "")
        val noEntry = KdbxEdit.deleteEntry(db, db.root.entries[0].uuid)
        assertTrue(noEntry.root.entries.isEmpty())
        // Deletes the child group G; with the bin disabled it is purged, and no bin is ever
        // created.
        val noGroup = KdbxEdit.deleteGroup(noEntry, "00000000000000000000000000000002")
        assertTrue(noGroup.root.groups.isEmpty())
        assertNull(noGroup.recycleBinUuid())
    }
}
