/*
 * Renders a database's XML tree as indented text for export, taking protected values from the
 * source's plaintext map instead of from the nodes themselves. exportXml writes the declaration
 * and passes the root to appendIndented, which recurses one depth level per child.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * Export del **payload** del vault como texto XML indentado. Los valores
 * protegidos se vuelcan **en claro** desde el mapa identidad-nodo → plaintext,
 * sin mutar el árbol: `source.document` sigue limpio y serializable. Todo el
 * texto y los atributos se escapan. Devuelve `null` si la base no tiene fuente XML.
 */
fun Kdbx.exportXml(database: KdbxDatabase, indent: String = "  "): String? {
    val source = database.source ?: return null
    return buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n")
        appendIndented(source.document, source.protectedPlaintext, indent, 0)
    }
}

/**
 * Each line is prefixed with indent repeated depth times, so with two spaces a node at depth 2
 * starts with four spaces. A node with children ignores its own text, a leaf prints its text
 * inline, and an empty unprotected leaf self-closes.
 */
private fun StringBuilder.appendIndented(
    node: XmlNode,
    plaintext: Map<XmlNode, String>,
    indent: String,
    depth: Int,
) {
    val pad = indent.repeat(depth)
    append(pad).append('<').append(node.name)
    val protected = node.name == "Value" && node.attributes["Protected"].equals("true", ignoreCase = true)
    // A value written in clear is marked ProtectInMemory, as Protected would mean inner-stream ciphertext.
    for ((key, value) in node.attributes) {
        append(' ').append(if (protected && key == "Protected") "ProtectInMemory" else key)
            .append("=\"").append(xmlEscape(value)).append('"')
    }
    // A protected Value is never self-closed, so one with no entry in the map still prints as an
    // empty open and close pair.
    val text = if (protected) plaintext[node] ?: "" else node.text
    if (!protected && node.children.isEmpty() && text.isEmpty()) {
        append("/>\n")
        return
    }
    append('>')
    if (node.children.isEmpty()) {
        append(xmlEscape(text)).append("</").append(node.name).append(">\n")
        return
    }
    append('\n')
    for (child in node.children) appendIndented(child, plaintext, indent, depth + 1)
    append(pad).append("</").append(node.name).append(">\n")
}
