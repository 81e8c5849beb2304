/*
 * Converts between bytes and base32 text through a bit buffer: decode shifts in five bits per
 * character and emits a byte whenever eight are pending, and encode shifts in eight bits per byte
 * and emits a character per five.
 */
package com.obvitro.llaves.core.otp

/** RFC 4648 base32 (case-insensitive, `=` padding optional). */
object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** Decodes or null when the input is not valid base32 or is empty — never throws. */
    fun decodeOrNull(input: String): ByteArray? =
        runCatching { decode(input) }.getOrNull()?.takeIf { it.isNotEmpty() }

    fun decode(input: String): ByteArray {
        // Whitespace and hyphens are dropped and trailing '=' stripped, so "jbsw-y3dp" decodes
        // like "JBSWY3DP".
        val clean = input.filterNot { it.isWhitespace() || it == '-' }
            .trimEnd('=')
            .uppercase()
        val out = ArrayList<Byte>(clean.length * 5 / 8)
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val index = ALPHABET.indexOf(ch)
            require(index >= 0) { "invalid base32 character: $ch" }
            // Only the low bits are ever read back, so older bits shifted out of the Int do no
            // harm.
            buffer = (buffer shl 5) or index
            bits += 5
            if (bits >= 8) {
                // Fewer than eight leftover bits at the end are discarded.
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
        }
        return out.toByteArray()
    }

    fun encode(data: ByteArray): String {
        val out = StringBuilder((data.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (byte in data) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 0x1F])
            }
        }
        // For one byte, one character takes 5 bits and the other 3 are shifted left by 2 to fill a
        // second character; no '=' padding is written.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return out.toString()
    }
}
