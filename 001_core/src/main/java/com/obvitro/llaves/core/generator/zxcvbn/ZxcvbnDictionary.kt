/*
 * Holds the frequency dictionary as integer tables, decoded once, lazily, from the bundled bytes.
 * parse checks the magic bytes and reads nine header words. n[5] is the child-map entry size and
 * the other words are table counts. It then fills each table through PlaneReader in a fixed order
 * and rejects leftover bytes.
 */
package com.obvitro.llaves.core.generator.zxcvbn

/**
 * The zxcvbn frequency dictionary, decoded from the bundled `ZXC2` file into
 * parallel [IntArray] planes.
 */
class ZxcvbnDictionary(
    val childMapEntrySize: Int,
    val nodes: IntArray,
    val childLocs: IntArray,
    val ranks: IntArray,
    val wordEndBits: IntArray,
    val childMap: IntArray,
    val endCountLarge: IntArray,
    val endCountSmall: IntArray,
    val charSet: IntArray,
) {

    companion object {
        const val MAX_CHILD_MAP_ENTRY_SIZE = 8
        const val BITS_CHILD_PATT_INDEX = 14
        const val BITS_CHILD_MAP_INDEX = 18

        /** Returns the built-in dictionary, parsing it from the bundled resource. */
        val instance: ZxcvbnDictionary by lazy { parse(zxcvbnDictionaryBytes()) }

        /**
         * Parses a `ZXC2` byte stream: the magic, nine big-endian header words, then
         * each table as byte planes. Throws [IllegalArgumentException] on malformed data.
         */
        fun parse(bytes: ByteArray): ZxcvbnDictionary {
            val r = PlaneReader(bytes)
            require(r.u8() == 0x5A && r.u8() == 0x58 && r.u8() == 0x43 && r.u8() == 0x32) { "not a zxcvbn dictionary" }
            val n = IntArray(9) { r.u32BigEndian() }
            // The entry size must be between 1 and 8, which is MAX_CHILD_MAP_ENTRY_SIZE.
            require(1 <= n[5] && n[5] <= MAX_CHILD_MAP_ENTRY_SIZE) { "bad zxcvbn child-map entry size" }
            // Named arguments are evaluated in the order written, and that order is the order the
            // tables are read; reordering them would misread the stream.
            val d = ZxcvbnDictionary(
                childMapEntrySize = n[5],
                nodes = r.planes(n[0], 4),
                childLocs = r.planes(n[1], 3),
                ranks = r.planes(n[2], 2),
                wordEndBits = r.planes(n[3], 1),
                childMap = r.planes(n[4], 1),
                endCountLarge = r.planes(n[6], 1),
                endCountSmall = r.planes(n[7], 1),
                charSet = r.planes(n[8], 1),
            )
            require(r.atEnd()) { "trailing bytes in the zxcvbn dictionary" }
            return d
        }
    }

    /** Sequential reader over the dictionary bytes. */
    private class PlaneReader(private val bytes: ByteArray) {
        private var position = 0

        /**
         * Reading past the end throws ArrayIndexOutOfBoundsException.
         */
        fun u8(): Int = bytes[position++].toInt() and 0xff

        fun u32BigEndian(): Int = (u8() shl 24) or (u8() shl 16) or (u8() shl 8) or u8()

        /** Reads [count] values stored as [width] byte planes, least significant plane first. */
        fun planes(count: Int, width: Int): IntArray {
            val values = IntArray(count)
            // Plane-major layout puts all low bytes first: with count 2, width 2 and bytes 01 02
            // 03 04, the values are 0x0301 and 0x0402.
            for (plane in 0 until width) {
                val shift = 8 * plane
                for (index in 0 until count) {
                    values[index] = values[index] or (u8() shl shift)
                }
            }
            return values
        }

        fun atEnd(): Boolean = position == bytes.size
    }
}
