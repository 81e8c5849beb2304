package com.obvitro.llaves.core.kdbx

/** An `<Entry>` [XmlNode] together with its parent `<Group>` node. */
internal class EntryLocation(val node: XmlNode, val parent: XmlNode)
