/*
 * Handles deletion in the parsed KDBX XML tree: finding or creating the recycle-bin group
 * registered in Meta, testing membership in it, and permanently purging nodes. Uuids are compared
 * as hex but stored as Base64, so they are converted through toHex and uuidBase64. Purging records
 * DeletedObject tombstones under Root before detaching the node.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.StandardIcons
import com.obvitro.llaves.core.util.toHex

/** Whether the database's recycle bin is enabled (default true when `<RecycleBinEnabled>` is absent). */
fun recycleBinEnabled(source: KdbxSource): Boolean {
    val text = source.document.child("Meta")?.child("RecycleBinEnabled")?.text?.trim()
    // Only "false" in any letter case disables the bin, so "False" disables it, while "0", "no" or
    // an empty element leave it enabled.
    return text == null || !text.equals("false", ignoreCase = true)
}

/**
 * The recycle-bin group node, if any. A `RecycleBinUUID` of all zeros (or an invalid one) means "not
 * set"; a valid uuid is resolved to its group node among the [root] node's descendants, or null if
 * that group no longer exists.
 */
fun findRecycleBinNode(source: KdbxSource, root: XmlNode): XmlNode? {
    val value = source.document.child("Meta")?.child("RecycleBinUUID")?.text ?: return null
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    val bytes = decodeBase64OrNull(trimmed) ?: return null
    if (bytes.all { it == 0.toByte() }) return null
    return findGroupNode(root, bytes.toHex())
}

/** The recycle-bin group node, creating and registering one under the root if the database has none. */
fun recycleBinGroup(source: KdbxSource, root: XmlNode): XmlNode {
    // An existing registered bin is reused, so repeated calls do not create more groups.
    findRecycleBinNode(source, root)?.let { return it }
    val uuid = newUuid()
    val bin = element("Group", children = mutableListOf(
        element("UUID", uuid),
        element("Name", RECYCLE_BIN_DEFAULT_NAME),
        element("IconID", StandardIcons.RECYCLE_BIN.toString()),
        timesNode(), element("EnableAutoType", "False"), element("EnableSearching", "False"),
    ))
    root.children.add(bin)
    // Writing the uuid into Meta is what lets findRecycleBinNode resolve this group on later
    // calls; with no Meta element nothing is recorded.
    source.document.child("Meta")?.let { meta ->
        setChildText(meta, "RecycleBinUUID", uuid)
        setChildText(meta, "RecycleBinEnabled", "True")
        setChildText(meta, "RecycleBinChanged", nowKdbxTime())
    }
    return bin
}

/** Whether [group] is the recycle-bin group or lives inside it. */
fun isInRecycleBin(source: KdbxSource, root: XmlNode, group: XmlNode): Boolean {
    val bin = findRecycleBinNode(source, root) ?: return false
    if (bin === group) return true
    // A group with no readable uuid counts as outside the bin; otherwise the bin's descendants are
    // searched for that uuid.
    val uuid = uuidHexOrNull(group) ?: return false
    return findGroupNode(bin, uuid) != null
}

/** Record a deletion tombstone (keyed by entry/group uuid), appended to the `<Root>`'s `<DeletedObjects>`, creating it if absent. */
fun addTombstone(source: KdbxSource, uuidHex: String) {
    val root = source.document.child("Root") ?: return
    val deleted = root.child("DeletedObjects") ?: element("DeletedObjects").also { root.children.add(it) }
    // Replace an existing tombstone for the same uuid rather than duplicating it.
    deleted.children.removeAll { it.name == "DeletedObject" && uuidHexOrNull(it) == uuidHex }
    deleted.children.add(element("DeletedObject", children = mutableListOf(
        element("UUID", uuidBase64(uuidHex)),
        element("DeletionTime", nowKdbxTime()),
    )))
}

/** All group + entry uuids (hex) within this group subtree node, itself included. */
fun collectSubtreeUuids(groupNode: XmlNode): List<String> {
    val out = mutableListOf<String>()
    uuidHexOrNull(groupNode)?.let { out.add(it) }
    for (entry in groupNode.childrenNamed("Entry")) uuidHexOrNull(entry)?.let { out.add(it) }
    // Depth-first order: the group, its direct entries, then each subgroup's list, so G holding
    // entry E and subgroup S with entry F yields [G, E, S, F]; nodes without a readable uuid are
    // skipped.
    for (child in groupNode.childrenNamed("Group")) out.addAll(collectSubtreeUuids(child))
    return out
}

/** Permanently remove [node] from [parent] and tombstone it (and, for a group, its whole subtree). */
fun purge(source: KdbxSource, parent: XmlNode, node: XmlNode) {
    if (node.name == "Group") {
        // Every uuid in the subtree gets its own tombstone, since all descendants are removed with
        // the group.
        for (uuid in collectSubtreeUuids(node)) addTombstone(source, uuid)
    } else {
        uuidHexOrNull(node)?.let { addTombstone(source, it) }
    }
    parent.children.remove(node)
    dropProtectedPlaintext(source, node)
}
