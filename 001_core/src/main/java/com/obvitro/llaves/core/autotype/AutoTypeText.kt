/*
 * Plain string helpers used when placeholders are expanded: splitting a URL, formatting date-time
 * fields from the context clock, splitting slash-delimited arguments, and Base64 and percent
 * encoding. The functions hold no state. Unknown or malformed input falls back to empty strings or
 * to the input itself.
 */
package com.obvitro.llaves.core.autotype

import com.obvitro.llaves.core.util.civilFromEpoch
import com.obvitro.llaves.core.util.percentDecodeOrNull
import kotlin.io.encoding.Base64

// String/protocol helpers behind the {URL:…}, {DATE_TIME:…}, encoding and
// string-transform placeholders.

private const val URI_UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~"

/** '?'/'#'/'@'/':'/'/'-splits an auto-type URL into its parts. */
fun parseUrl(raw: String): ParsedUrl {
    var rest = raw.trim()
    val fragment = rest.substringAfter('#', missingDelimiterValue = "")
    rest = rest.substringBefore('#')
    val query = rest.substringAfter('?', missingDelimiterValue = "")
    rest = rest.substringBefore('?')

    var scheme = ""
    val schemeSep = rest.indexOf("://")
    // Without `://` the scheme stays empty, and the whole remainder is read as authority plus
    // path.
    if (schemeSep >= 0) {
        scheme = rest.substring(0, schemeSep)
        rest = rest.substring(schemeSep + 3)
    }
    val slash = rest.indexOf('/')
    val authority = if (slash >= 0) rest.substring(0, slash) else rest
    val path = if (slash >= 0) rest.substring(slash) else ""

    // userInfo is empty when there is no `@`. Host and port split at the first `:`, so any later
    // colons stay in the port.
    val userInfo = authority.substringBefore('@', missingDelimiterValue = "")
    val hostPort = if (authority.contains('@')) authority.substringAfter('@') else authority
    val host = hostPort.substringBefore(':')
    val port = hostPort.substringAfter(':', missingDelimiterValue = "")

    return ParsedUrl(scheme, userInfo, host, port, path, query, fragment)
}

/** Local time by default; the `UTC_` prefix leaves the local offset out. Unknown fields give "". */
fun resolveDateTime(spec: String, ctx: AutoTypeResolveContext): String {
    val local = !spec.startsWith("UTC_")
    val name = if (local) spec else spec.substring("UTC_".length)
    // The offset is added to the epoch seconds before conversion, so the civil fields already show
    // local wall-clock time.
    val epoch = ctx.nowUnixSeconds + if (local) ctx.localOffsetSeconds else 0
    val t = civilFromEpoch(epoch)
    return when (name) {
        "YEAR" -> t.year.padField(4)
        "MONTH" -> t.month.padField(2)
        "DAY" -> t.day.padField(2)
        "HOUR" -> t.hour.padField(2)
        "MINUTE" -> t.minute.padField(2)
        "SECOND" -> t.second.padField(2)
        "SIMPLE" -> t.year.padField(4) + t.month.padField(2) + t.day.padField(2) +
            t.hour.padField(2) + t.minute.padField(2) + t.second.padField(2)
        else -> ""
    }
}

/**
 * Pads only up to width and never truncates, so 7 becomes 07 and 123 stays 123.
 */
private fun Int.padField(width: Int): String = toString().padStart(width, '0')

/**
 * `{X:Y/Z}` payload → parts split on unescaped `/`, with `\` escaping the next character;
 * a leading `/` is skipped and a trailing empty part is dropped.
 */
fun splitDelimited(spec: String): List<String> {
    val parts = mutableListOf<String>()
    val current = StringBuilder()
    // Example `/a/b\/c/`: the leading slash is skipped and `\/` keeps a literal slash, giving [a,
    // b/c]; empty parts in the middle, as in `a//b`, are kept.
    var i = if (spec.startsWith('/')) 1 else 0
    while (i < spec.length) {
        val c = spec[i]
        when {
            c == '\\' && i + 1 < spec.length -> { current.append(spec[i + 1]); i += 2 }
            c == '/' -> { parts.add(current.toString()); current.clear(); i++ }
            else -> { current.append(c); i++ }
        }
    }
    if (current.isNotEmpty()) parts.add(current.toString())
    return parts
}

fun base64(bytes: ByteArray): String = Base64.Default.encode(bytes)

fun uriEncode(value: String): String {
    val sb = StringBuilder()
    // Works per UTF-8 byte. The bytes of non-ASCII characters are negative, so they never match
    // the unreserved set and are masked to 0..255 before hex formatting; é becomes %C3%A9 and a
    // space becomes %20.
    for (b in value.encodeToByteArray()) {
        val ch = b.toInt().toChar()
        if (ch in URI_UNRESERVED) {
            sb.append(ch)
        } else {
            sb.append('%').append((b.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0'))
        }
    }
    return sb.toString()
}

/** Lenient: a malformed escape leaves the input intact instead of throwing into the type path. */
fun uriDecode(value: String): String = value.percentDecodeOrNull() ?: value
