package com.obvitro.llaves.core.kdbx

/**
 * An opened KDBX file: its inner XML [document], the plaintext of its protected values,
 * its binaries and its optional public custom data.
 */
class KdbxSource(
    internal val document: XmlNode,
    internal val protectedPlaintext: MutableMap<XmlNode, String>,
    internal val binaries: MutableList<ByteArray>,
    internal val publicCustomData: ByteArray? = null,
)
