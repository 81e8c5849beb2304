/*
 * Helpers for editing a KDBX XML tree in place and turning the edited tree back into a
 * `KdbxDatabase`. Lookups walk the group tree from `Root/Group`, and setters create missing child
 * elements on demand. Protected values keep their plaintext in `KdbxSource.protectedPlaintext`,
 * keyed by the `<Value>` node, so `applyValue` and `deepCopyNode` must be used to keep that map in
 * step with the tree. `copyOnWrite` runs an edit against a deep-copied source, and an edit ends by
 * calling `rebuild` to refresh the model from the tree.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

const val GROUP_DEFAULT_ICON = 48
const val ENTRY_DEFAULT_ICON = 0

/** 6 MiB, the default history size cap. */
const val DEFAULT_HISTORY_MAX_SIZE = 6L * 1024 * 1024

fun rootGroupNode(source: KdbxSource): XmlNode? =
    source.document.child("Root")?.child("Group")

/**
 * Depth-first search that checks a group's own entries before descending into its sub-groups, and
 * returns the first match. History versions sit under an entry's `History`, not directly under a
 * group, so they are never returned even though they share the entry's UUID.
 */
fun findEntryNode(group: XmlNode, uuid: String): XmlNode? {
    group.childrenNamed("Entry").firstOrNull { uuidHexOrNull(it) == uuid }?.let { return it }
    for (sub in group.childrenNamed("Group")) {
        findEntryNode(sub, uuid)?.let { return it }
    }
    return null
}

/**
 * Same traversal order as `findEntryNode`, but returns the group that directly holds the entry,
 * which callers need in order to insert siblings.
 */
fun findEntryParentNode(group: XmlNode, uuid: String): XmlNode? {
    if (group.childrenNamed("Entry").any { uuidHexOrNull(it) == uuid }) return group
    for (sub in group.childrenNamed("Group")) {
        findEntryParentNode(sub, uuid)?.let { return it }
    }
    return null
}

/**
 * Rebuilds [database]'s name and root from the (just-edited) [source] tree, keeping its other
 * fields.
 */
fun rebuild(database: KdbxDatabase, source: KdbxSource): KdbxDatabase {
    // The whole model is rebuilt from the tree, so any edit made only to the old model is lost;
    // only `name` and `root` are replaced.
    val fresh = KdbxXml.buildModel(source)
    return database.copy(name = fresh.name, root = fresh.root)
}

/** Sets (or creates) [childName]'s text under [node]. */
fun setChildText(node: XmlNode, childName: String, value: String) {
    // Only the first child with that name is updated; a missing child is appended at the end of
    // `node`'s children.
    val child = node.child(childName)
        ?: element(childName).also { node.children.add(it) }
    child.text = value
}

/** Sets (or, for an empty value, removes) [childName] under [node]. */
fun setOrRemoveChildText(node: XmlNode, childName: String, value: String) {
    if (value.isEmpty()) {
        // Every child with that name is removed, duplicates included.
        node.children.removeAll { it.name == childName }
    } else {
        setChildText(node, childName, value)
    }
}

/** Stamps the `Times/LastModificationTime` of [node] with now. */
fun touchModified(node: XmlNode) {
    // A node without `Times` gets a fresh one from `timesNode()`, then the stamp is set or added
    // inside it.
    val times = node.child("Times") ?: timesNode().also { node.children.add(it) }
    setChildText(times, "LastModificationTime", nowKdbxTime())
}

/** Stamps the `Times/LocationChanged` of [node] with now. */
fun touchLocationChanged(node: XmlNode) {
    val times = node.child("Times") ?: timesNode().also { node.children.add(it) }
    setChildText(times, "LocationChanged", nowKdbxTime())
}

/**
 * Writes [value] into a `<Value>` node with the given protected state. A protected value's real
 * plaintext lives off-document in [KdbxSource.protectedPlaintext]; its in-document text is left
 * empty.
 */
fun applyValue(source: KdbxSource, valueNode: XmlNode, value: String, protected: Boolean) {
    // Both branches update the attribute, the text and the map together, so a value moved between
    // protected and unprotected never keeps stale plaintext behind.
    if (protected) {
        valueNode.attributes["Protected"] = "True"
        valueNode.text = ""
        source.protectedPlaintext[valueNode] = value
    } else {
        valueNode.attributes.remove("Protected")
        valueNode.text = value
        source.protectedPlaintext.remove(valueNode)
    }
}

/** A deep copy of [node], carrying its protected plaintext over in [KdbxSource.protectedPlaintext]. */
fun deepCopyNode(node: XmlNode, source: KdbxSource): XmlNode =
    cloneNode(node, source.protectedPlaintext, source.protectedPlaintext)

/**
 * Gives [node] (a group or an entry) and everything under it fresh UUIDs. A group's sub-groups and
 * entries are re-keyed too.
 */
fun freshUuids(node: XmlNode) {
    // Node names other than `Group` and `Entry` are left untouched.
    when (node.name) {
        "Group" -> {
            setChildText(node, "UUID", newUuid())
            node.childrenNamed("Group").forEach(::freshUuids)
            node.childrenNamed("Entry").forEach(::freshUuids)
        }
        "Entry" -> {
            val fresh = newUuid()
            node.child("UUID")?.text = fresh
            // History versions take the entry's new id.
            node.child("History")?.childrenNamed("Entry")?.forEach {
                it.child("UUID")?.text = fresh
            }
        }
    }
}

/** Builds a new `<String>` node (key + value), used when adding a custom field. */
fun stringField(key: String, value: String, protected: Boolean): XmlNode {
    // For a protected field the value is not written into the document, and no plaintext is
    // recorded because there is no source here; `applyValue` is the path that stores it in
    // `protectedPlaintext`.
    val valueNode = element("Value", if (protected) "" else value)
    if (protected) valueNode.attributes["Protected"] = "True"
    return element(
        "String",
        children = mutableListOf(element("Key", key), valueNode),
    )
}

/** Inserts [entryNode] into [group] before the first sub-group. */
fun addEntryNode(group: XmlNode, entryNode: XmlNode) {
    // Keeps entries ahead of sub-groups; for children `[UUID, Name, Entry, Group]` the new entry
    // goes in at index 3.
    val firstGroupIndex = group.children.indexOfFirst { it.name == "Group" }
    if (firstGroupIndex >= 0) {
        group.children.add(firstGroupIndex, entryNode)
    } else {
        group.children.add(entryNode)
    }
}

/** `Meta/HistoryMaxItems`, the per-entry history length cap (defaults to 10). */
fun historyMaxItems(source: KdbxSource): Int =
    source.document.child("Meta")?.child("HistoryMaxItems")?.text?.trim()?.toIntOrNull() ?: 10

/** `Meta/HistoryMaxSize`, the total history size cap in bytes (defaults to 6 MiB). */
fun historyMaxSize(source: KdbxSource): Long =
    source.document.child("Meta")?.child("HistoryMaxSize")?.text?.trim()?.toLongOrNull()
        ?: DEFAULT_HISTORY_MAX_SIZE

/**
 * Runs [edit] against a private deep copy of [database]'s tree and returns its result. The copy is
 * discarded if the block throws, so a failed edit never leaves the live document half-mutated. A
 * database without a [KdbxDatabase.source], or an edit that returns the working copy itself,
 * yields [database] unchanged.
 */
inline fun copyOnWrite(
    database: KdbxDatabase,
    edit: (KdbxDatabase) -> KdbxDatabase,
): KdbxDatabase {
    // Only the deep copy is handed to `edit`, so the caller's database still holds the original
    // source.
    val source = database.source ?: return database
    val working = database.copy(source = source.deepCopy())
    val result = edit(working)
    // Identity comparison: an edit that made a new database (for example through `rebuild`) is
    // returned, while returning the working copy unchanged discards it.
    return if (result === working) database else result
}
