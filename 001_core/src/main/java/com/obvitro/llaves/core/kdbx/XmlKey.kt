package com.obvitro.llaves.core.kdbx

/** Outcome of reading keyfile content as an XML keyfile. */
internal sealed interface XmlKey {
    /** XML keyfile that was read successfully; [key] is the key material. */
    class Parsed(val key: ByteArray) : XmlKey

    /** XML keyfile whose checksum did not match. */
    data object BadChecksum : XmlKey

    /** Not XML keyfile content at all. */
    data object NotXml : XmlKey
}
