/*
 * Builds a pruned copy of the current KDBX XML tree that keeps only what differs from the saved
 * tree. At construction, every saved group and entry is indexed by UUID hex together with its
 * parent's UUID. Callers then walk the current tree through group and meta. Entries are dropped
 * when unchanged, copied whole when new, or rebuilt with history trimmed when changed. A group
 * that changed in itself keeps all its own fields, while an unchanged group that holds changes
 * keeps only its placing fields. Protected values are compared through each source's plaintext
 * map, and `<Binary>` references by pool bytes.
 */
package com.obvitro.llaves.core.kdbx

/**
 * Builds a copy of the current tree that holds only what changed since the tree read from
 * [was], comparing protected values and binary payloads by content.
 */
internal class UnsavedCopier(
    private val was: KdbxSource,
    private val now: KdbxSource,
    private val plaintext: MutableMap<XmlNode, String>,
    wasRoot: XmlNode,
) {
    /**
     * Keyed by UUID hex; if two saved groups share a UUID, the one indexed last wins.
     */
    private val savedGroups = HashMap<String, Placed>()
    private val savedEntries = HashMap<String, Placed>()
    /**
     * Runs once here, so both maps are complete before any public call reads them; they are never
     * changed afterwards.
     */
    init { index(wasRoot, null) }

    /** Clones a node of the current tree together with its protected plaintext. */
    fun copy(node: XmlNode): XmlNode = cloneNode(node, now.protectedPlaintext, plaintext)

    /**
     * Compares in order, child by child, so the same children in a different order count as a
     * change.
     */
    fun same(saved: XmlNode, current: XmlNode): Boolean = sameHere(saved, current) &&
        saved.children.size == current.children.size &&
        saved.children.indices.all { i -> same(saved.children[i], current.children[i]) }

    private fun sameHere(saved: XmlNode, current: XmlNode): Boolean = saved.name == current.name &&
        saved.text == current.text &&
        saved.attributes - REF == current.attributes - REF &&
        was.protectedPlaintext[saved] == now.protectedPlaintext[current] &&
        samePayload(saved, current)

    /** A `<Binary>` points at a pool slot by index; content is what the reference means. */
    private fun samePayload(saved: XmlNode, current: XmlNode): Boolean {
        val s = saved.attributes[REF]
        val c = current.attributes[REF]
        // Equal when neither node has a Ref, unequal when only one does.
        if (s == null || c == null) return s == c
        // A Ref that is not an integer, or points past the pool (for example "3" with two
        // binaries), makes the nodes count as different.
        val savedBytes = s.trim().toIntOrNull()?.let(was.binaries::getOrNull) ?: return false
        val currentBytes = c.trim().toIntOrNull()?.let(now.binaries::getOrNull) ?: return false
        return savedBytes.contentEquals(currentBytes)
    }

    /** Compares two nodes, leaving out the children whose names are in [left]. */
    private fun sameWithout(saved: XmlNode, current: XmlNode, left: Set<String>): Boolean {
        // filter keeps the original order, so the index-by-index comparison still lines up.
        val savedKept = saved.children.filter { it.name !in left }
        val currentKept = current.children.filter { it.name !in left }
        return sameHere(saved, current) &&
            savedKept.size == currentKept.size &&
            savedKept.indices.all { i -> same(savedKept[i], currentKept[i]) }
    }

    /**
     * A rebuilt group holding only what changed beneath it; null when nothing changed and
     * the group is not the root.
     */
    fun group(node: XmlNode, parentUuid: String?, isRoot: Boolean): XmlNode? {
        /**
         * Without a UUID, placedBefore is null, and the group is treated as changed and kept with
         * all its fields.
         */
        val uuid = uuidHexOrNull(node)
        /**
         * Children are pruned first; a non-empty result keeps this group as a path even when the
         * group itself is unchanged.
         */
        val children = node.children.mapNotNull { child ->
            when (child.name) {
                "Entry" -> entry(child, uuid)
                "Group" -> group(child, uuid, isRoot = false)
                else -> null
            }
        }
        val placedBefore = uuid?.let(savedGroups::get)
        /**
         * The group counts as changed if it is new, sits under a different parent, or differs in
         * anything except its Entry and Group children.
         */
        val identityChanged = placedBefore == null || placedBefore.parentUuid != parentUuid ||
            !sameWithout(placedBefore.node, node, SUBTREE)
        /**
         * The root is always returned, even with nothing beneath it, so the output always has a
         * top group.
         */
        if (!identityChanged && children.isEmpty() && !isRoot) return null
        val kept = if (identityChanged) {
            node.children.filter { it.name !in SUBTREE }.map(::copy)
        } else {
            pathOnly(node)
        }
        /**
         * Own fields come before the pruned Entry and Group children, and the attribute map is a
         * fresh copy.
         */
        return XmlNode(node.name, HashMap(node.attributes), (kept + children).toMutableList(), node.text)
    }

    /**
     * An unchanged group keeps only the fields that place it, with its last modification
     * time set back to its creation time.
     */
    private fun pathOnly(node: XmlNode): List<XmlNode> = node.children
        .filter { it.name in PATH_FIELDS }
        .map { field ->
            val copied = copy(field)
            if (copied.name == "Times") {
                copied.child("LastModificationTime")?.let { last ->
                    val created = copied.child("CreationTime")?.text ?: encodeKdbxTime(0L)
                    last.text = created
                }
            }
            copied
        }

    private fun entry(node: XmlNode, parentUuid: String?): XmlNode? {
        val uuid = uuidHexOrNull(node)
        val placedBefore = uuid?.let(savedEntries::get)
        // A new entry, or one without a UUID, is copied whole, including all of its history.
        if (placedBefore == null) return copy(node)
        // An entry is left out only when it has the same parent and its whole subtree, history
        // included, matches the saved one.
        if (placedBefore.parentUuid == parentUuid && same(placedBefore.node, node)) return null
        val rebuilt = XmlNode(node.name, HashMap(node.attributes), ArrayList(), node.text)
        for (child in node.children) {
            if (child.name != "History") {
                rebuilt.children.add(copy(child))
                continue
            }
            // History is replaced by only its unsaved versions, and is left out entirely when
            // there are none.
            val unsavedVersions = unsavedVersions(child, placedBefore.node)
            if (unsavedVersions != null) rebuilt.children.add(unsavedVersions)
        }
        return rebuilt
    }

    /**
     * The history versions that are neither in the saved history nor equal to the saved
     * entry itself; null when there are none.
     */
    private fun unsavedVersions(history: XmlNode, savedEntry: XmlNode): XmlNode? {
        val saved = savedEntry.child("History")?.childrenNamed("Entry").orEmpty()
        val unsaved = history.childrenNamed("Entry").filter { version ->
            saved.none { same(it, version) } && !sameWithout(savedEntry, version, HISTORY)
        }
        if (unsaved.isEmpty()) return null
        return XmlNode(history.name, HashMap(history.attributes), unsaved.map(::copy).toMutableList(), history.text)
    }

    /**
     * A copy of the meta block without the stamped settings whose value and stamp are both
     * unchanged, keeping only the changed custom icons and custom data items.
     */
    fun meta(meta: XmlNode, savedMeta: XmlNode?): XmlNode {
        // A slot and its stamp are both dropped only when all four nodes exist and both pairs
        // match; with no saved meta, every setting is kept.
        val unstamped = STAMPED_META
            .filter { (slot, stamp) ->
                val savedSlot = savedMeta?.child(slot)
                val currentSlot = meta.child(slot)
                val savedStamp = savedMeta?.child(stamp)
                val currentStamp = meta.child(stamp)
                savedSlot != null && currentSlot != null && savedStamp != null && currentStamp != null &&
                    same(savedSlot, currentSlot) && same(savedStamp, currentStamp)
            }
            .flatMap { (slot, stamp) -> listOf(slot, stamp) }.toSet()
        val copied = XmlNode(meta.name, HashMap(meta.attributes), ArrayList(), meta.text)
        for (child in meta.children) {
            if (child.name in unstamped) continue
            copied.children.add(
                when (child.name) {
                    "CustomIcons" -> changedItems(child, savedMeta?.child("CustomIcons"), "Icon") { uuidHexOrNull(it) }
                    "CustomData" -> changedItems(child, savedMeta?.child("CustomData"), "Item") { it.child("Key")?.text }
                    else -> copy(child)
                },
            )
        }
        return copied
    }

    /** The items that are new or differ from the saved item with the same key. */
    private fun changedItems(list: XmlNode, savedList: XmlNode?, itemName: String, key: (XmlNode) -> String?): XmlNode {
        // associateBy keeps the last saved item per key; items without a key all share the null
        // key.
        val saved = savedList?.childrenNamed(itemName).orEmpty().associateBy(key)
        val copied = XmlNode(list.name, HashMap(list.attributes), ArrayList(), list.text)
        for (item in list.childrenNamed(itemName)) {
            val beside = saved[key(item)]
            // Items removed since the save just do not appear; the list node is still emitted even
            // when it ends up empty.
            if (beside == null || !same(beside, item)) copied.children.add(copy(item))
        }
        return copied
    }

    /**
     * Entries are recorded with their enclosing group's UUID as parent; a group without a UUID
     * gives its children a null parent.
     */
    private fun index(group: XmlNode, parentUuid: String?) {
        val uuid = uuidHexOrNull(group)
        if (uuid != null) savedGroups[uuid] = Placed(group, parentUuid)
        for (entry in group.childrenNamed("Entry")) {
            uuidHexOrNull(entry)?.let { savedEntries[it] = Placed(entry, uuid) }
        }
        for (child in group.childrenNamed("Group")) index(child, uuid)
    }

    private companion object {
        const val REF = "Ref"

        /** The children of a group that are compared as subtrees of their own. */
        val SUBTREE = setOf("Entry", "Group")

        /** An entry's history, left out when comparing a version with the entry. */
        val HISTORY = setOf("History")

        /** The fields kept for a group that did not change itself. */
        val PATH_FIELDS = setOf("UUID", "Name", "IconID", "Times")
    }
}
