package com.obvitro.llaves.core.kdbx

/**
 * An opened KDBX file: its inner XML [document], the plaintext of its protected values,
 * its binaries and its optional public custom data.
 */
class KdbxSource(
    internal val document: XmlNode,
    internal val protectedPlaintext: Map<XmlNode, String>,
    internal val binaries: List<ByteArray>,
    internal val publicCustomData: ByteArray? = null,
)
