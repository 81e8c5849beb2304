package com.obvitro.llaves.core.kdbx

/** An entry/group node paired with the uuid of its parent group. */
internal class Placed(val node: XmlNode, val parentUuid: String?)
