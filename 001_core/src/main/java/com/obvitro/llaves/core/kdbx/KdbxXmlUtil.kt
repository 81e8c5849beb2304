/*
 * Reads and rebuilds parts of a KDBX XML tree. UUID and DateTime fields are base64 text: UUIDs
 * decode to hex strings, and times decode to 8-byte counts. Groups are found by depth-first
 * recursion over nested Group elements. Protected plaintext lives in maps keyed by XmlNode, so
 * copying or removing nodes must go through cloneNode or dropProtectedPlaintext to keep those maps
 * in step with the tree.
 */
@file:OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)

package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.util.hexToBytes
import com.obvitro.llaves.core.util.toHex
import kotlin.io.encoding.Base64

/** Decode base64 after stripping whitespace; null if the text isn't valid base64. */
internal fun decodeBase64OrNull(text: String): ByteArray? =
    runCatching { Base64.decode(text.filterNot(Char::isWhitespace)) }
        .getOrNull()

internal fun uuidHexOrNull(node: XmlNode): String? {
    val raw = node.child("UUID")?.text ?: return null
    // Blank or non-base64 UUID text gives null, so such a group never matches a search.
    val bytes = decodeBase64OrNull(raw.trim().ifEmpty { return null }) ?: return null
    return bytes.toHex()
}

/**
 * Turns a hex string back into base64 text for a UUID element, the reverse of uuidHexOrNull.
 */
internal fun uuidBase64(uuidHex: String): String = Base64.encode(uuidHex.hexToBytes())

/** Find the group element whose UUID equals [uuid], searching depth-first from [group]. */
internal fun findGroupNode(group: XmlNode, uuid: String): XmlNode? {
    // The node itself is checked before its children, so a search for the starting group's own
    // UUID returns that group.
    if (uuidHexOrNull(group) == uuid) return group
    for (child in group.childrenNamed("Group")) {
        findGroupNode(child, uuid)?.let { return it }
    }
    return null
}

/** Find the parent of the group element whose UUID equals [uuid]. */
internal fun findGroupParentNode(group: XmlNode, uuid: String): XmlNode? {
    // Only direct Group children are tested, so searching for the starting group's own UUID
    // returns null.
    if (group.childrenNamed("Group").any { uuidHexOrNull(it) == uuid }) return group
    for (child in group.childrenNamed("Group")) {
        findGroupParentNode(child, uuid)?.let { return it }
    }
    return null
}

/** Decode a KDBX `DateTime` stored as base64 of an 8-byte seconds count. */
internal fun decodeKdbxTime(text: String?): Long? {
    val value = text?.trim()?.ifEmpty { return null } ?: return null
    val bytes = decodeBase64OrNull(value) ?: return null
    // A decoded value of any other length, such as 4 bytes, gives null rather than a partial
    // count.
    if (bytes.size != 8) return null
    return BinaryReader(bytes).u64()
}

/** Encode a KDBX `DateTime` as base64 of an 8-byte seconds count. */
internal fun encodeKdbxTime(yearOneSeconds: Long): String {
    val w = BinaryWriter()
    w.u64(yearOneSeconds)
    return Base64.encode(w.toByteArray())
}

/**
 * A missing Times element, a missing field or undecodable text all become 0.
 */
internal fun timeOf(node: XmlNode, field: String): Long =
    decodeKdbxTime(node.child("Times")?.child(field)?.text) ?: 0L

/**
 * Fresh mutable maps and lists let the leaf be edited without sharing state with another node.
 */
internal fun leafNode(name: String, text: String = ""): XmlNode =
    XmlNode(name = name, attributes = HashMap(), children = ArrayList(), text = text)

/** True if [node] is a `<Value Protected="True">` leaf. */
internal fun isProtectedValue(node: XmlNode): Boolean =
    node.name == "Value" && node.attributes["Protected"]?.equals("true", ignoreCase = true) == true

/**
 * Drop the plaintext recorded for [node] and its descendants from [source].
 */
internal fun dropProtectedPlaintext(source: KdbxSource, node: XmlNode) {
    // Recursion clears every protected value under a removed subtree, not just the top node.
    source.protectedPlaintext.remove(node)
    for (child in node.children) dropProtectedPlaintext(source, child)
}

/**
 * Deep-copy [node], preserving attributes and text, and re-record protected plaintext into
 * [into]. When [binaryRef] is supplied, it remaps every `<Binary>/<Value Ref="…">` pointer through
 * it.
 */
internal fun cloneNode(
    node: XmlNode,
    from: Map<XmlNode, String>,
    into: MutableMap<XmlNode, String>,
    binaryRef: ((Int) -> Int)? = null,
): XmlNode = cloneUnder(node, parentName = null, from, into, binaryRef)

private fun cloneUnder(
    node: XmlNode,
    parentName: String?,
    from: Map<XmlNode, String>,
    into: MutableMap<XmlNode, String>,
    binaryRef: ((Int) -> Int)?,
): XmlNode {
    val copy = XmlNode(
        name = node.name,
        attributes = HashMap(node.attributes),
        children = ArrayList(node.children.size),
        text = node.text,
    )
    if (isProtectedValue(node)) {
        // The copy is a new key, so its plaintext entry is added under the copy; a protected value
        // with no entry in from stays unrecorded.
        from[node]?.let { into[copy] = it }
    }
    // Only Value children of Binary are remapped. A Ref of "3" with a function mapping 3 to 7
    // becomes "7"; a non-numeric Ref keeps its copied text.
    if (binaryRef != null && parentName == "Binary" && node.name == "Value") {
        node.attr("Ref")?.trim()?.toIntOrNull()?.let { pool ->
            copy.attributes["Ref"] = binaryRef(pool).toString()
        }
    }
    for (child in node.children) {
        // Each child gets this node's name as its parentName, which is what the Binary check
        // depends on.
        copy.children += cloneUnder(child, node.name, from, into, binaryRef)
    }
    return copy
}
