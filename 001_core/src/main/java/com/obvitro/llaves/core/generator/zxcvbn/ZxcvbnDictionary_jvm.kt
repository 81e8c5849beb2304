/*
 * Supplies the dictionary bytes on the JVM by reading the whole resource and closing the stream; a
 * missing resource throws IllegalStateException.
 */
package com.obvitro.llaves.core.generator.zxcvbn

/**
 * Reads the bundled dictionary from the classpath resource `/zxcvbn/dict.bin`.
 */
internal fun zxcvbnDictionaryBytes(): ByteArray {
    val stream = ZxcvbnDictionary::class.java.getResourceAsStream("/zxcvbn/dict.bin")
        ?: error("zxcvbn/dict.bin is missing from the core jar")
    return stream.use { it.readBytes() }
}
