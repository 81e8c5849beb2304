/*
 * Byte and text encodings shared across the tree: lowercase hex in both directions, the UTF-8 bytes
 * of a char array, and lenient percent-decoding. The functions hold no state.
 */
package com.obvitro.llaves.core.util

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

private const val HEX_DIGITS = "0123456789abcdef"

/** Lowercase hex, two digits per byte, no separators. */
fun ByteArray.toHex(): String {
    val sb = StringBuilder(size * 2)
    for (b in this) {
        val v = b.toInt() and 0xFF
        sb.append(HEX_DIGITS[v ushr 4]).append(HEX_DIGITS[v and 0x0F])
    }
    return sb.toString()
}

/** Hex in either letter case to bytes; throws IllegalArgumentException on odd length or a non-hex character. */
fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "odd-length hex" }
    return ByteArray(length / 2) { i ->
        val hi = hexValue(this[2 * i]) ?: throw IllegalArgumentException("not hex: ${this[2 * i]}")
        val lo = hexValue(this[2 * i + 1]) ?: throw IllegalArgumentException("not hex: ${this[2 * i + 1]}")
        (hi * 16 + lo).toByte()
    }
}

// Only ASCII digits and letters count, so other Unicode digits are not hex.
private fun hexValue(c: Char): Int? = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> null
}

/**
 * UTF-8 of the chars without an intermediate String, byte-identical to
 * `String(chars).encodeToByteArray()`: an unpaired surrogate becomes `?`. The caller wipes the result.
 */
fun CharArray.utf8Bytes(): ByteArray {
    // The buffer is sized for the worst case (3 bytes a char) up front, so no growing buffer leaves
    // partial copies of the secret behind; it is wiped once the exact-size result is taken.
    val buffer = ByteBuffer.allocate(size * 3)
    Charsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPLACE)
        .encode(CharBuffer.wrap(this), buffer, true)
    val out = buffer.array().copyOf(buffer.position())
    buffer.array().fill(0)
    return out
}

/**
 * `%XX` escapes to bytes, read as UTF-8; `+` stays `+`. Null when any escape is malformed
 * (a `%` not followed by two hex digits).
 */
fun String.percentDecodeOrNull(): String? {
    if ('%' !in this) return this
    val out = java.io.ByteArrayOutputStream(length)
    var i = 0
    while (i < length) {
        val pct = indexOf('%', i).let { if (it < 0) length else it }
        out.write(substring(i, pct).encodeToByteArray())
        if (pct == length) break
        val hi = getOrNull(pct + 1)?.let(::hexValue) ?: return null
        val lo = getOrNull(pct + 2)?.let(::hexValue) ?: return null
        out.write(hi * 16 + lo)
        i = pct + 3
    }
    return out.toByteArray().decodeToString()
}
