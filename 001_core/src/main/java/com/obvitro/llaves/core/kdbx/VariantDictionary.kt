/*
 * Parses a KeePass VariantDictionary blob into a map from keys to raw value bytes, and decodes
 * typed values from it on demand. parse checks the major version, then reads type/key/value
 * records until a zero type byte. Each accessor reads the stored bytes with a new BinaryReader.
 */
package com.obvitro.llaves.core.kdbx

/**
 * KeePass `VariantDictionary`.
 *
 * Layout: `u16 version` (high byte = major, at most 1), then a sequence of entries each
 * `u8 type | i32 keyLen | key | i32 valLen | val`, terminated by a `type == 0` byte.
 */
class VariantDictionary private constructor(private val entries: Map<String, Entry>) {

    private class Entry(val type: Int, val value: ByteArray)

    fun bytes(key: String): ByteArray? = entries[key]?.value
    /**
     * The 32 bits are read as a signed i32, so a stored value with the top bit set comes back
     * negative.
     */
    fun uInt32(key: String): Int? = entries[key]?.let { BinaryReader(it.value).i32() }
    fun uInt64(key: String): Long? = entries[key]?.let { BinaryReader(it.value).u64() }

    companion object {
        private const val EXPECTED_VERSION_MAJOR = 1

        fun parse(bytes: ByteArray): VariantDictionary {
            val r = BinaryReader(bytes)
            val version = r.u16()
            // Only the high byte is checked. For example, 0x0100 gives major 1 and is accepted,
            // while 0x0200 gives 2 and is rejected. The minor byte is ignored.
            val major = version shr 8
            if (major > EXPECTED_VERSION_MAJOR) {
                throw KdbxParseException(KdbxError.Unsupported("VariantDictionary version $major"))
            }
            val entries = buildMap {
                while (true) {
                    val type = r.u8()
                    if (type == 0) break
                    val keyLen = r.i32()
                    val key = r.bytes(keyLen).decodeToString()
                    val valLen = r.i32()
                    val value = r.bytes(valLen)
                    // A repeated key overwrites the earlier entry. The type byte is stored but
                    // never checked by the accessors.
                    put(key, Entry(type, value))
                }
            }
            return VariantDictionary(entries)
        }
    }
}
