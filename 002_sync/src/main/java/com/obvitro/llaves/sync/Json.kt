/*
 * The small JSON the sync server and shares speak. parse turns text into plain values (an object
 * becomes a Map, an array a List, every number a Double) and reports any malformed input as a
 * JsonException. obj writes one compact object with its keys in argument order. The readers below
 * take typed values out of a parsed object and throw JsonException for a missing or wrong value.
 */
package com.obvitro.llaves.sync

/** Malformed JSON, or a value that is missing or of the wrong type. */
class JsonException(message: String) : Exception(message)

/** Reads and writes JSON text. */
object Json {
    /** JSON text that [obj] pastes in verbatim, such as a nested object. */
    class Raw(val json: String)

    /**
     * Parses [text]: object → `Map<String, Any?>`, array → `List<Any?>`, string, number as
     * `Double`, true/false, null. Throws [JsonException] for anything malformed.
     */
    fun parse(text: String): Any? = Parser(text).run {
        val value = value(0)
        skipSpace()
        if (pos < text.length) fail("trailing text")
        value
    }

    /** A compact object of [pairs]; values are String, Int, Boolean, null or [Raw]. */
    fun obj(vararg pairs: Pair<String, Any?>): String =
        pairs.joinToString(",", "{", "}") { (key, value) -> quote(key) + ":" + write(value) }

    private fun write(value: Any?): String = when (value) {
        null -> "null"
        is String -> quote(value)
        is Raw -> value.json
        is Int, is Boolean -> value.toString()
        else -> throw JsonException("cannot write ${value::class.simpleName}")
    }

    // Quotes, backslashes and every control character are escaped.
    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    private const val MAX_DEPTH = 512
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    private class Parser(val s: String) {
        var pos = 0

        fun fail(what: String): Nothing = throw JsonException("$what at $pos")

        fun skipSpace() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        fun next(): Char = if (pos < s.length) s[pos++] else fail("unexpected end")

        fun value(depth: Int): Any? {
            // Bounded, so deep nesting fails as malformed rather than overflowing the stack.
            if (depth > MAX_DEPTH) fail("nested too deeply")
            skipSpace()
            return when (s.getOrNull(pos)) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> NUMBER.matchAt(s, pos)?.let { pos += it.value.length; it.value.toDouble() }
                    ?: fail("unexpected character")
            }
        }

        fun obj(depth: Int): Map<String, Any?> {
            pos++
            val map = LinkedHashMap<String, Any?>()
            skipSpace()
            if (s.getOrNull(pos) == '}') return map.also { pos++ }
            while (true) {
                skipSpace()
                if (s.getOrNull(pos) != '"') fail("expected a key")
                val key = string()
                skipSpace()
                if (next() != ':') fail("expected ':'")
                map[key] = value(depth + 1)
                skipSpace()
                when (next()) {
                    ',' -> continue
                    '}' -> return map
                    else -> fail("expected ',' or '}'")
                }
            }
        }

        fun array(depth: Int): List<Any?> {
            pos++
            val list = ArrayList<Any?>()
            skipSpace()
            if (s.getOrNull(pos) == ']') return list.also { pos++ }
            while (true) {
                list.add(value(depth + 1))
                skipSpace()
                when (next()) {
                    ',' -> continue
                    ']' -> return list
                    else -> fail("expected ',' or ']'")
                }
            }
        }

        fun string(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                val c = next()
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> fail("control character in string")
                    c != '\\' -> out.append(c)
                    else -> when (val e = next()) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = s.substring(pos, minOf(pos + 4, s.length))
                            if (hex.length < 4 || !hex.all { it in "0123456789abcdefABCDEF" }) fail("bad \\u escape")
                            out.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                        else -> fail("bad escape")
                    }
                }
            }
        }

        fun <T> word(w: String, value: T): T =
            if (s.startsWith(w, pos)) value.also { pos += w.length } else fail("unexpected character")
    }
}

/** [value] as an object. */
@Suppress("UNCHECKED_CAST")
fun asObject(value: Any?): Map<String, Any?> =
    value as? Map<String, Any?> ?: throw JsonException("expected an object")

/** [value] as an array. */
fun asArray(value: Any?): List<Any?> = value as? List<Any?> ?: throw JsonException("expected an array")

/** The string under [key]. */
fun string(o: Map<String, Any?>, key: String): String =
    stringOrNull(o, key) ?: throw JsonException("missing \"$key\"")

/** The string under [key], or null when it is absent or null. */
fun stringOrNull(o: Map<String, Any?>, key: String): String? = when (val v = o[key]) {
    null, is String -> v
    else -> throw JsonException("\"$key\" is not a string")
}

/** The whole number under [key]. */
fun int(o: Map<String, Any?>, key: String): Int =
    (o[key] as? Double)?.takeIf { it.toInt().toDouble() == it }?.toInt()
        ?: throw JsonException("\"$key\" is not an int")

/** The whole number under [key]. */
fun long(o: Map<String, Any?>, key: String): Long =
    (o[key] as? Double)?.takeIf { it.toLong().toDouble() == it }?.toLong()
        ?: throw JsonException("\"$key\" is not a whole number")
