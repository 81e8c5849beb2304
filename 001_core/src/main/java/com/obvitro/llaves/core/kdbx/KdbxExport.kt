/*
 * Writes one group and everything below it as a separate database encrypted with the given
 * credentials, leaving the source database unchanged. exportGroup finds the group and deep-clones
 * it with cloneNode. During the clone, a callback moves every binary the group references into a
 * new, compact pool. A minimal Meta is then built, carrying the group's name and only the custom
 * icons the clone uses; referencedCustomIcons finds these by walking the clone with
 * collectReferencedIcons. The new source becomes a model and then bytes via write.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.util.toHex

/**
 * Exports a single group subtree as a standalone database written with the given [credentials],
 * containing just this group's entries and subgroups.
 *
 * The subtree is deep-cloned out of the source document, so the export is self-contained: the
 * protected values it contains are copied into the export's own plaintext pool, its binaries are
 * re-indexed into the export's own pool (only the ones actually referenced), and only the custom
 * icons its entries use are carried along.
 *
 * Returns the exported database's bytes, or null if the database has no source or [groupUuid]
 * isn't found under the document root.
 */
fun Kdbx.exportGroup(database: KdbxDatabase, groupUuid: String, credentials: Credentials): ByteArray? {
    // Each of these three lookups ends the export with null: there is no source, the document has
    // no Root/Group, or no group with that UUID exists under the root.
    val source = database.source ?: return null
    val sourceRoot = source.document.child("Root")?.child("Group") ?: return null
    val groupNode = findGroupNode(sourceRoot, groupUuid) ?: return null

    // Deep-clone the chosen group subtree out of the source document into a fresh plaintext pool,
    // re-pooling just the binaries it uses; a missing binary becomes a single zero byte.
    val protectedPlaintext = HashMap<XmlNode, String>()
    val binaries = ArrayList<ByteArray>()
    val binaryRemap = HashMap<Int, Int>()
    // The callback runs once for each binary reference found during cloning. getOrPut gives each
    // distinct source index one new slot, numbered in the order first seen. For example,
    // references 7, 2, 7 become 0, 1, 0, and the new pool holds two arrays.
    val clonedGroup = cloneNode(groupNode, source.protectedPlaintext, protectedPlaintext) { index ->
        binaryRemap.getOrPut(index) {
            // An index past the end of the source pool gets a single zero byte, so the remapped
            // reference still points at a real slot.
            binaries += source.binaries.getOrElse(index) { byteArrayOf(0) }
            binaries.size - 1
        }
    }
    // A missing or blank group name falls back to "Exported".
    val exportName = groupNode.child("Name")?.text?.ifBlank { null } ?: "Exported"

    // A minimal but well-formed tree: a Meta carrying the group's name plus the custom icons the
    // subtree references, and the subtree as the document root.
    val meta = element("Meta", children = mutableListOf(element("DatabaseName", exportName)))
    referencedCustomIcons(clonedGroup, source)?.let { meta.children += it }
    val document = element("KeePassFile", children = mutableListOf(meta, element("Root", children = mutableListOf(clonedGroup))))
    val exportSource = KdbxSource(document = document, protectedPlaintext = protectedPlaintext, binaries = binaries)
    val model = KdbxXml.buildModel(exportSource)

    // The export keeps the source's container format.
    val exportDatabase = KdbxDatabase(name = exportName, root = model.root, format = database.format, source = exportSource)
    return write(exportDatabase, credentials)
}

/**
 * The `<CustomIcons>` container holding only the custom icons the subtree's entries reference (so
 * the exported file doesn't carry the whole source library), or null if none are used. Matches on
 * the decoded hex form of each `<CustomIconUUID>`.
 */
private fun referencedCustomIcons(subtree: XmlNode, source: KdbxSource): XmlNode? {
    val referenced = HashSet<String>()
    collectReferencedIcons(referenced, subtree)
    // When the subtree uses no custom icons, this returns before touching the icon library.
    if (referenced.isEmpty()) return null
    // An icon whose UUID yields null from uuidHexOrNull can never be in a set of strings, so it is
    // dropped.
    val icons = source.document.child("Meta")?.child("CustomIcons")
        ?.childrenNamed("Icon")
        ?.filter { uuidHexOrNull(it) in referenced }
        ?.map { cloneNode(it, emptyMap(), HashMap()) }
        .orEmpty()
    return if (icons.isEmpty()) null else element("CustomIcons", children = icons.toMutableList())
}

private fun collectReferencedIcons(referenced: HashSet<String>, node: XmlNode) {
    if (node.name == "CustomIconUUID") {
        // A CustomIconUUID whose text doesn't decode is skipped instead of failing the export.
        decodeBase64OrNull(node.text)?.toHex()?.let { referenced += it }
    }
    node.children.forEach { collectReferencedIcons(referenced, it) }
}
