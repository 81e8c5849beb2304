/*
 * Reads little-endian integers and byte runs from an array, advancing a shared position; every
 * read checks bounds and throws IllegalArgumentException rather than reading past the end.
 */
package com.obvitro.llaves.core.kdbx

internal class BinaryReader(private val bytes: ByteArray, var position: Int = 0) {

    val remaining: Int get() = bytes.size - position

    fun u8(): Int {
        require(position < bytes.size) { "unexpected end of data at $position" }
        return bytes[position++].toInt() and 0xFF
    }

    fun u16(): Int = u8() or (u8() shl 8)

    /**
     * The fourth byte shifted by 24 sets the sign bit, so four 0xFF bytes read as -1.
     */
    fun i32(): Int = u8() or (u8() shl 8) or (u8() shl 16) or (u8() shl 24)

    fun u64(): Long {
        var value = 0L
        for (shift in 0 until 64 step 8) value = value or (u8().toLong() shl shift)
        return value
    }

    fun bytes(count: Int): ByteArray {
        require(count >= 0 && count <= remaining) { "want $count bytes, have $remaining" }
        return bytes.copyOfRange(position, position + count).also { position += count }
    }
}
