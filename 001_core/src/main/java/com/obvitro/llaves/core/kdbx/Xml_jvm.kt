/*
 * Turns XML bytes into an XmlNode tree using the JDK DOM parser, and also provides gzip
 * compression and decompression helpers. parseXml sets up a DocumentBuilderFactory, scans for a
 * DOCTYPE only when the parser cannot forbid one itself, and parses the bytes. It then passes the
 * root element to convert, which walks the tree recursively with a depth counter that starts at 1.
 */
package com.obvitro.llaves.core.kdbx

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Node

fun gunzip(data: ByteArray): ByteArray =
    GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }

/**
 * Closing the GZIP stream at the end of use writes the gzip trailer before the buffer is read, so
 * the returned bytes form a complete stream.
 */
fun gzip(data: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(data) }
    return out.toByteArray()
}

/** Maximum XML element nesting depth accepted by the converter. */
const val MAX_XML_DEPTH = 256

/**
 * Hardened XML parsing: DOCTYPE declarations, external entities and entity expansion are disabled.
 * When the parser does not support disallowing DOCTYPE declarations, a document containing a
 * DOCTYPE is rejected before parsing.
 */
fun parseXml(bytes: ByteArray): XmlNode {
    val factory = DocumentBuilderFactory.newInstance()
    factory.isNamespaceAware = false
    factory.isExpandEntityReferences = false
    // The result records whether the parser itself will reject a DOCTYPE; when it will, the byte
    // scan below is skipped.
    val doctypeDisallowed = trySetFeature(
        factory,
        "http://apache.org/xml/features/disallow-doctype-decl",
    )
    // These return values are ignored: a feature the parser does not support leaves the factory
    // unchanged, and parsing still goes ahead.
    trySetFeature(factory, javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING)
    trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false)
    trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false)
    if (!doctypeDisallowed && containsDoctype(bytes)) {
        throw IllegalArgumentException("XML with a DOCTYPE is not accepted")
    }
    val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    return convert(document.documentElement, depth = 1)
}

/**
 * Reports whether the factory accepted the feature, turning a ParserConfigurationException into
 * false instead of passing it on.
 */
private fun trySetFeature(
    factory: DocumentBuilderFactory,
    feature: String,
    value: Boolean = true,
): Boolean = try {
    factory.setFeature(feature, value)
    true
} catch (_: ParserConfigurationException) {
    false
}

/** Checks for the DOCTYPE marker with the bytes decoded as UTF-8, UTF-16LE and UTF-16BE. */
fun containsDoctype(bytes: ByteArray): Boolean =
    listOf(Charsets.UTF_8, Charsets.UTF_16LE, Charsets.UTF_16BE).any { charset ->
        String(bytes, charset).contains("<!DOCTYPE", ignoreCase = true)
    }

private fun convert(element: org.w3c.dom.Element, depth: Int): XmlNode {
    // The root counts as depth 1, so a document nested 256 levels deep is accepted and one nested
    // 257 levels deep throws.
    if (depth > MAX_XML_DEPTH) {
        throw KdbxParseException(KdbxError.Malformed("XML nested deeper than $MAX_XML_DEPTH levels"))
    }
    val attributes = HashMap<String, String>()
    val namedAttributes = element.attributes
    for (i in 0 until namedAttributes.length) {
        val attribute = namedAttributes.item(i)
        attributes[attribute.nodeName] = attribute.nodeValue
    }
    val children = ArrayList<XmlNode>()
    val text = StringBuilder()
    val nodes = element.childNodes
    for (i in 0 until nodes.length) {
        val node = nodes.item(i)
        when (node.nodeType) {
            Node.ELEMENT_NODE -> children.add(convert(node as org.w3c.dom.Element, depth + 1))
            // Text and CDATA pieces are joined in document order, including text lying between
            // child elements; comments and processing instructions are dropped.
            Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> text.append(node.nodeValue)
            else -> Unit
        }
    }
    return XmlNode(element.tagName, attributes, children, text.toString())
}
