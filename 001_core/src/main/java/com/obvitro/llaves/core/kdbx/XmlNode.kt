/*
 * Holds one parsed XML element and its subtree, with lookups that return the first child with a
 * given name, every child with that name, or an attribute value, and null where nothing matches.
 */
package com.obvitro.llaves.core.kdbx

/** XML element: name, attributes, text content and child elements. */
class XmlNode(
    val name: String,
    val attributes: MutableMap<String, String>,
    val children: MutableList<XmlNode>,
    var text: String,
) {
    fun child(name: String): XmlNode? = children.firstOrNull { it.name == name }

    fun childrenNamed(name: String): List<XmlNode> = children.filter { it.name == name }

    fun attr(name: String): String? = attributes[name]
}
