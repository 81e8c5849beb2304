/*
 * Turns a KdbxSource tree back into UTF-8 KeePass XML by walking it recursively from the document
 * root. serialize writes the XML declaration and hands the root to appendNode. For each node,
 * appendNode writes the attributes and then one of four things: a self-closing tag, the
 * re-encrypted protected value, escaped text, or its children in order. protect.process runs once
 * per protected node, in document order, and reads each node's plaintext from the source's side
 * map.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.StreamCipher

import kotlin.io.encoding.Base64

/**
 * Serializes a decoded [XmlNode] tree back to KeePass XML bytes.
 *
 * - **Protected values re-encrypt:** a protected node's plaintext is taken from the
 *   source's side map and written as base64 of the [StreamCipher] output.
 * - **Text and attributes are XML-escaped.**
 * - **Binary `Ref` remapping:** each `Binary/Value[@Ref]` is rewritten through `refRemap`
 *   when it has a mapping.
 */
object TreeSerializer {

    /**
     * Serializes [source] to UTF-8 XML bytes.
     * [protect] re-encrypts protected values; [refRemap] rewrites binary `Ref`s
     * (old index → new index, empty when nothing is renumbered).
     */
    fun serialize(
        source: KdbxSource,
        protect: StreamCipher,
        refRemap: Map<Int, Int> = emptyMap(),
    ): ByteArray {
        val xml = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n")
            // The root is passed a null parent name, so the Binary/Value check can never match at
            // the top level.
            appendNode(source.document, parentName = null, source.protectedPlaintext, protect, refRemap)
        }
        return xml.encodeToByteArray()
    }

    private fun StringBuilder.appendNode(
        node: XmlNode,
        parentName: String?,
        plaintext: Map<XmlNode, String>,
        protect: StreamCipher,
        refRemap: Map<Int, Int>,
    ) {
        append('<').append(node.name)
        // Binary `Ref` remapping applies only to `Binary/Value[@Ref]`.
        val isBinaryValue = parentName == "Binary" && node.name == "Value"
        for ((name, value) in node.attributes) {
            val out = if (isBinaryValue && name == "Ref")
                // A Ref of "3 " trims to 3, and with refRemap {3→1} it is written as "1". An
                // unmapped or non-numeric Ref is written back exactly as it was, untrimmed.
                value.trim().toIntOrNull()?.let { refRemap[it]?.toString() ?: value } ?: value
            else value
            append(' ').append(name).append("=\"").append(xmlEscape(out)).append('"')
        }
        val protected = isProtectedValue(node)
        // Only a node that is not protected and has no children and no text self-closes. A
        // protected node whose plaintext is empty still gets an open and close pair.
        if (!protected && node.children.isEmpty() && node.text.isEmpty()) {
            append("/>")
            return
        }
        append('>')
        when {
            protected -> {
                // Missing plaintext is written as an empty value.
                val ciphertext = protect.process((plaintext[node] ?: "").encodeToByteArray())
                append(Base64.encode(ciphertext))
            }
            // Leaf text is escaped. A node that has children never writes its own text, only its
            // children.
            node.children.isEmpty() -> append(xmlEscape(node.text))
            else -> for (child in node.children) appendNode(child, node.name, plaintext, protect, refRemap)
        }
        append("</").append(node.name).append('>')
    }
}
