/*
 * A flat JSON object whose values are all strings, in both directions. Key order is kept, text is
 * escaped per RFC 8259 on the way out, and anything that is not such an object decodes to null.
 */
package com.obvitro.llaves.core.util

object JsonStringMap {
    /** `{"k":"v",…}` → map in document order; null for malformed input or a non-string value. */
    fun decode(raw: String): Map<String, String>? = runCatching { Reader(raw).readObject() }.getOrNull()

    /** Map → `{"k":"v",…}` in iteration order. */
    fun encode(map: Map<String, String>): String =
        map.entries.joinToString(",", "{", "}") { (k, v) -> quote(k) + ":" + quote(v) }

    private fun quote(s: String): String {
        val sb = StringBuilder(s.length + 2).append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append("\\u").append(c.code.toString(16).padStart(4, '0')) else sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    // Throws on any syntax error; decode turns that into null.
    private class Reader(private val s: String) {
        private var i = 0

        fun readObject(): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            expect('{')
            if (peek() == '}') {
                i++
            } else {
                do {
                    val key = readString()
                    expect(':')
                    out[key] = readString()
                } while (next() == ',')
                require(s[i - 1] == '}')
            }
            skipSpace()
            require(i == s.length)
            return out
        }

        private fun readString(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c < ' ' -> throw IllegalArgumentException("control character in string")
                    c != '\\' -> sb.append(c)
                    else -> when (val e = s[i++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> { sb.append(s.substring(i, i + 4).hexToBytes().let { ((it[0].toInt() and 0xFF) shl 8 or (it[1].toInt() and 0xFF)).toChar() }); i += 4 }
                        else -> throw IllegalArgumentException("bad escape \\$e")
                    }
                }
            }
        }

        private fun peek(): Char { skipSpace(); return s[i] }
        private fun next(): Char = peek().also { i++ }
        private fun expect(c: Char) = require(next() == c) { "expected $c" }
        private fun skipSpace() { while (i < s.length && s[i] in " \t\r\n") i++ }
    }
}
