/*
 * Escapes a string for XML 1.0 in one pass into a builder sized to the input length. A valid
 * surrogate pair is checked first and copied as one code point. Every other char gets entity
 * replacement or goes through isValidXml10Char, which keeps or drops it.
 */
package com.obvitro.llaves.core.kdbx

/**
 * XML 1.0 text escaping. Emits the five predefined entities and keeps valid
 * surrogate pairs verbatim; everything else valid goes through as is, and
 * characters that are invalid in XML 1.0 (unpaired surrogates, C0 controls
 * other than TAB/LF/CR, U+FFFE/U+FFFF) are dropped, since no escape is legal
 * for them. `'` and `>` become entities as well, so the result is usable both
 * as text content and as a quoted attribute value.
 */
internal fun xmlEscape(text: String): String {
    val sb = StringBuilder(text.length)
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        if (ch.isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) {
            // Keep a valid surrogate pair as is.
            sb.appendCodePoint(Character.toCodePoint(ch, text[i + 1]))
            i += 2
            continue
        }
        when {
            ch == '&' -> sb.append("&amp;")
            ch == '<' -> sb.append("&lt;")
            ch == '>' -> sb.append("&gt;")
            ch == '"' -> sb.append("&quot;")
            ch == '\'' -> sb.append("&apos;")
            isValidXml10Char(ch) -> sb.append(ch)
            else -> { /* drop invalid-in-XML 1.0 chars */ }
        }
        i++
    }
    return sb.toString()
}

/**
 * The check works on single UTF-16 units, so every surrogate half fails here; paired halves never
 * reach it.
 */
private fun isValidXml10Char(c: Char): Boolean = when (c) {
    '\t', '\n', '\r' -> true
    else -> c.code in 0x20..0xD7FF || c.code in 0xE000..0xFFFD // excl. surrogates, FFFE, FFFF
}
