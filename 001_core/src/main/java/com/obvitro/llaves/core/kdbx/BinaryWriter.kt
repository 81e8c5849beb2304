/*
 * Serializes integers and byte arrays into one growable little-endian buffer. Every multi-byte
 * integer is split into bytes lowest first and written through u8, while bytes copies in bulk, and
 * both reserve room through ensure before writing. toByteArray copies out only the written prefix,
 * and wipe zeroes the whole buffer and resets the write position to zero.
 */
package com.obvitro.llaves.core.kdbx

/**
 * A little-endian binary writer. Values are appended to a single growing
 * buffer; [wipe] zeroes it for secrets.
 */
class BinaryWriter(initialCapacity: Int = 64) {

    private var buffer = ByteArray(maxOf(initialCapacity, 16))
    private var size = 0

    private fun ensure(extra: Int) {
        val needed = size + extra
        check(needed >= 0) { "payload too large" }
        if (needed <= buffer.size) return
        var newSize = buffer.size
        // Capacity doubles until it covers needed, so 16 grows to 32 when 20 bytes are needed;
        // once doubling would pass Int.MAX_VALUE it jumps straight to needed instead.
        while (newSize < needed) newSize = if (newSize > Int.MAX_VALUE / 2) needed else newSize * 2
        val grown = buffer.copyOf(newSize)
        buffer.fill(0)      // zero the old buffer before abandoning it
        buffer = grown
    }

    fun u8(value: Int) {
        ensure(1)
        buffer[size++] = value.toByte()
    }

    fun u16(value: Int) {
        u8(value)
        u8(value ushr 8)
    }

    fun i32(value: Int) {
        u8(value)
        u8(value ushr 8)
        u8(value ushr 16)
        u8(value ushr 24)
    }

    fun u64(value: Long) {
        for (i in 0 until 8) u8((value ushr (i * 8)).toInt())
    }

    fun bytes(data: ByteArray) {
        ensure(data.size)
        data.copyInto(buffer, size)
        size += data.size
    }

    /** A defensive copy of the payload written so far. */
    fun toByteArray(): ByteArray = buffer.copyOf(size)

    fun wipe() {
        buffer.fill(0)
        size = 0
    }
}

/** [value] as 8 little-endian bytes, lowest first. */
internal fun littleEndian64(value: Long): ByteArray = ByteArray(8) { i -> (value ushr (i * 8)).toByte() }

/** [value] as 4 little-endian bytes, lowest first. */
internal fun littleEndian32(value: Int): ByteArray = ByteArray(4) { i -> (value ushr (i * 8)).toByte() }
