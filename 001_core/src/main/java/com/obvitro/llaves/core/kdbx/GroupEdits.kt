/*
 * Edits the group tree of a KDBX database by changing the parsed XML tree held in the database's
 * source, then returning a database rebuilt from that changed source. Each public function follows
 * the same steps: take the source, find the root group, find the target group by its hex UUID,
 * change a children list, then call rebuild. A missing source, a missing root or an unknown UUID
 * makes any call return the given database unchanged. Delete, clone and move find the group
 * through its parent's children so the node can be removed or inserted in the right place.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.util.hexToBytes
import kotlin.comparisons.compareBy
import kotlin.io.encoding.Base64

/**
 * Group-tree edits on a KDBX database's XML DOM: add / edit, delete (recycle / permanent),
 * empty recycle bin, clone, move (INSIDE / BEFORE / AFTER), and sort-subtree.
 *
 * Edits mutate the group subtree in the DOM and then rebuild the database from the source.
 */
object GroupEdits {

    // ---------- add / edit ----------

    /**
     * Creates a new subgroup with a fresh UUID and the given name, notes and icon,
     * stamps `Times`, and appends it under [parentGroupUuid].
     */
    fun addGroup(
        database: KdbxDatabase,
        parentGroupUuid: String,
        name: String,
        notes: String,
        iconId: Int,
    ): KdbxDatabase {
        // The source tree itself is changed here, and rebuild then reads from that changed tree.
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val parent = findGroupNode(root, parentGroupUuid) ?: return database
        // The new group goes at the end of the parent's children, after any existing entries and
        // subgroups.
        parent.children.add(element("Group", children = mutableListOf(
            element("UUID", newUuid()),
            element("Name", name),
            element("Notes", notes),
            element("IconID", iconId.toString()),
            timesNode(),
        )))
        return rebuild(database, source)
    }

    /**
     * Sets each of the group's fields whose argument is non-null (`DefaultAutoTypeSequence`
     * is removed when empty) and touches the modification time when anything was given;
     * everything else on the group is unchanged.
     */
    fun editGroup(
        database: KdbxDatabase,
        groupUuid: String,
        name: String?,
        notes: String?,
        iconId: Int?,
        defaultAutoTypeSequence: String?,
        enableAutoType: KdbxEdit.TriState?,
        customIconUuid: String? = null,
        enableSearching: KdbxEdit.TriState? = null,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val groupNode = findGroupNode(root, groupUuid) ?: return database
        // A non-null empty string is still written, so an empty name sets the name to empty rather
        // than leaving it as it was.
        if (name != null) setChildText(groupNode, "Name", name)
        if (notes != null) setChildText(groupNode, "Notes", notes)
        if (iconId != null) {
            setChildText(groupNode, "IconID", iconId.toString())
            // Because the customIconUuid block runs after this one, passing both iconId and
            // customIconUuid leaves the custom icon set.
            setOrRemoveChildText(groupNode, "CustomIconUUID", "") // standard-icon switch drops any custom icon
        }
        if (customIconUuid != null) {
            // The hex UUID is turned into raw bytes and then Base64 text; for example, 32 hex
            // characters become 16 bytes and a 24-character Base64 string.
            setChildText(groupNode, "CustomIconUUID", Base64.encode(customIconUuid.hexToBytes()))
        }
        if (defaultAutoTypeSequence != null)
            // An empty sequence removes the element instead of storing empty text.
            setOrRemoveChildText(groupNode, "DefaultAutoTypeSequence", defaultAutoTypeSequence)
        if (enableAutoType != null)
            setChildText(groupNode, "EnableAutoType", enableAutoType.value.toKdbxBoolText())
        if (enableSearching != null)
            setChildText(groupNode, "EnableSearching", enableSearching.value.toKdbxBoolText())
        // The modification time changes only when at least one argument was given; a call with
        // every argument null still rebuilds but does not touch the time.
        if (name != null || notes != null || iconId != null || defaultAutoTypeSequence != null ||
            enableAutoType != null || customIconUuid != null || enableSearching != null
        ) touchModified(groupNode)
        return rebuild(database, source)
    }

    /**
     * A null TriState value is written as the literal text "null", not left out.
     */
    private fun Boolean?.toKdbxBoolText(): String = when (this) { true -> "true"; false -> "false"; null -> "null" }

    // ---------- delete / recycle ----------

    /**
     * Deletes a group: moves it into the recycle bin when the bin is enabled and the
     * group is not already in it, otherwise removes it permanently.
     */
    fun deleteGroup(database: KdbxDatabase, groupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        // The root is checked first because it has no parent for the lookup below to find.
        if (uuidHexOrNull(root) == groupUuid) return database // the root is not deletable
        val parent = findGroupParentNode(root, groupUuid) ?: return database
        // Only direct Group children of the parent are matched, so the node found is the one the
        // parent really holds.
        val groupNode = parent.childrenNamed("Group").firstOrNull { uuidHexOrNull(it) == groupUuid } ?: return database

        // A group already inside the recycle bin, or any group when the bin is off, falls through
        // to permanent deletion.
        if (recycleBinEnabled(source) && !isInRecycleBin(source, root, groupNode)) {
            val existingBin = findRecycleBinNode(source, root)
            if (existingBin != null) {
                val binUuid = uuidHexOrNull(existingBin)
                // If the group being deleted holds the bin, moving it into the bin would put it
                // inside itself, so the database is returned unchanged rather than purged.
                if (binUuid != null && findGroupNode(groupNode, binUuid) != null) return database // would create a cycle
            }
            // recycleBinGroup is called only when no bin was found.
            val bin = existingBin ?: recycleBinGroup(source, root)
            // The node is removed before it is added so it is never under two parents.
            parent.children.remove(groupNode)
            bin.children.add(groupNode)
            touchLocationChanged(groupNode)
            return rebuild(database, source)
        }
        // The permanent path looks the group up again from the UUID instead of reusing the nodes
        // found here.
        return deleteGroupPermanently(database, groupUuid)
    }

    /** Permanently removes a group subtree (and everything under it). */
    fun deleteGroupPermanently(database: KdbxDatabase, groupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        if (uuidHexOrNull(root) == groupUuid) return database
        val parent = findGroupParentNode(root, groupUuid) ?: return database
        val groupNode = parent.childrenNamed("Group").firstOrNull { uuidHexOrNull(it) == groupUuid } ?: return database
        purge(source, parent, groupNode)
        return rebuild(database, source)
    }

    /** Permanently deletes the recycle bin's contents but not the bin group itself. */
    fun emptyRecycleBin(database: KdbxDatabase): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val bin = findRecycleBinNode(source, root) ?: return database
        // Only Entry and Group children are purged, so the bin's own UUID, Name and Times stay.
        // Copying them into a new list first keeps purge from changing the list being walked.
        val contents = bin.children.filter { it.name == "Entry" || it.name == "Group" }
        // An already empty bin returns the same database without a rebuild.
        if (contents.isEmpty()) return database
        contents.forEach { purge(source, bin, it) }
        return rebuild(database, source)
    }

    // ---------- clone ----------

    /**
     * Deep-clones a group into its parent with fresh UUIDs throughout and
     * [nameSuffix] appended to the cloned group's name.
     */
    fun cloneGroup(database: KdbxDatabase, groupUuid: String, nameSuffix: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        if (uuidHexOrNull(root) == groupUuid) return database // cloning the root not supported

        val parent = findGroupParentNode(root, groupUuid) ?: return database
        val original = parent.childrenNamed("Group").firstOrNull { uuidHexOrNull(it) == groupUuid } ?: return database
        val clone = deepCopyNode(original, source)
        // New UUIDs are given throughout the copy so that no group or entry shares a UUID with the
        // original.
        freshUuids(clone)
        // A group with no Name gets the suffix alone as its name.
        val name = clone.child("Name")?.text.orEmpty()
        setChildText(clone, "Name", name + nameSuffix)
        parent.children.add(clone)
        return rebuild(database, source)
    }

    // ---------- move ----------

    /**
     * Moves [groupUuid] relative to [referenceUuid] by [drop] (INSIDE = last
     * child of, BEFORE / AFTER = immediately before / after as a sibling)
     * and bumps `LocationChanged`.
     *
     * No-ops (returns [database] unchanged) when the move is illegal or a no-op:
     * self-target or descending into own subtree, moving the root, already the
     * last child of the reference for INSIDE, or slot already in place for BEFORE / AFTER.
     */
    fun moveGroup(
        database: KdbxDatabase,
        groupUuid: String,
        referenceUuid: String,
        drop: GroupDrop,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        if (uuidHexOrNull(root) == groupUuid || groupUuid == referenceUuid) return database
        val node = findGroupNode(root, groupUuid) ?: return database
        // A reference inside the moving group's own subtree would leave the group inside itself
        // after the move.
        if (findGroupNode(node, referenceUuid) != null) return database // would create a cycle

        val oldParent = findGroupParentNode(root, groupUuid) ?: return database
        val reference = findGroupNode(root, referenceUuid) ?: return database
        // Checked before any list is changed, so a move that changes nothing returns early without
        // a rebuild.
        if (isSamePlace(oldParent, node, reference, drop)) return database // no-op

        when (drop) {
            GroupDrop.INSIDE -> {
                oldParent.children.remove(node)
                // INSIDE always makes the group the last child of the reference.
                reference.children.add(node)
            }
            GroupDrop.BEFORE, GroupDrop.AFTER -> {
                // When the reference is the root it has no parent, and the call returns before
                // anything has been removed.
                val refParent = findGroupParentNode(root, referenceUuid) ?: return database
                oldParent.children.remove(node)
                // The index is read after the node was removed. For example, with children [N, A,
                // R] and N moved AFTER R, removal gives [A, R], R is at 1, and N is inserted at 2.
                val index = refParent.children.indexOfFirst { it === reference }
                val insertAt = (if (drop == GroupDrop.AFTER) index + 1 else index)
                    .coerceIn(0, refParent.children.size)
                refParent.children.add(insertAt, node)
            }
        }
        touchLocationChanged(node)
        return rebuild(database, source)
    }

    /**
     * Positions are compared as if the node were already removed, matching how moveGroup inserts.
     * With [A, N, R], BEFORE R gives siblings [A, R] and refIndex 1, which equals oldIndex 1, so
     * it is the same place.
     */
    private fun isSamePlace(oldParent: XmlNode, node: XmlNode, reference: XmlNode, drop: GroupDrop): Boolean {
        val siblings = oldParent.children.filter { it !== node }
        val oldIndex = oldParent.children.indexOfFirst { it === node }
        return when (drop) {
            // INSIDE changes nothing only when the reference is the current parent and the node is
            // already its last child.
            GroupDrop.INSIDE -> reference === oldParent && oldIndex == oldParent.children.lastIndex
            GroupDrop.BEFORE, GroupDrop.AFTER -> {
                val refIndex = siblings.indexOfFirst { it === reference }
                // A reference under a different parent gives refIndex -1, so the move is never
                // treated as in place.
                refIndex >= 0 && (if (drop == GroupDrop.AFTER) refIndex + 1 else refIndex) == oldIndex
            }
        }
    }

    // ---------- sort ----------

    /**
     * Sorts [groupUuid]'s immediate subgroups by name (case-insensitive;
     * [descending] reverses the order), recursively. Child entries and non-Group
     * nodes keep their positions.
     */
    fun sortGroups(database: KdbxDatabase, groupUuid: String, descending: Boolean): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val node = findGroupNode(root, groupUuid) ?: return database
        sortGroupChildren(node, descending)
        return rebuild(database, source)
    }

    private fun sortGroupChildren(node: XmlNode, descending: Boolean) {
        // A group without a Name sorts as empty text, first when ascending and last when
        // descending.
        val comparator = compareBy<XmlNode> { (it.child("Name")?.text ?: "").lowercase() }
            .let { if (descending) it.reversed() else it }
        // sortedWith is stable, so groups with equal names keep their current relative order in
        // both directions.
        val sorted = node.children.filter { it.name == "Group" }.sortedWith(comparator)
        // Only the positions that held groups are refilled. For example, [Entry, b, Entry, a] has
        // slots [1, 3] and becomes [Entry, a, Entry, b].
        val slots = node.children.indices.filter { node.children[it].name == "Group" }
        slots.forEachIndexed { i, pos -> node.children[pos] = sorted[i] }
        // Each subgroup is then sorted the same way, so the whole subtree under the target ends up
        // ordered.
        sorted.forEach { sortGroupChildren(it, descending) }
    }
}
