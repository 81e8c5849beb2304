/*
 * Expands auto-type templates against one entry, keeping no state between calls. expandText scans
 * a template and hands each brace token to resolve. resolve matches the token name without regard
 * to case and maps it to entry fields, a TOTP code, the context's folder value, URL parts,
 * date/time, references, conversions or a regex replace. The conversion, regex and reference
 * handlers call expandText again on their text, so placeholders can be used inside them. A null
 * from resolve means the token is unknown and is kept literally, while an empty string means the
 * token is known but has no value.
 */
package com.obvitro.llaves.core.autotype

import com.obvitro.llaves.core.otp.Totp
import java.util.Locale

/**
 * Auto-type placeholders resolved against an [Entry]. Field values come from the entry itself,
 * never the clipboard.
 *
 * - `{URL}` / `{S:Custom Field}` -> entry values
 * - `{TOTP}` -> current TOTP code (reused from core/otp)
 * - `{DB_DIR}` -> the database folder from the context
 * - `{URL:part}`, `{DT_...}`, `{REF:...}` -> URL parts, date/time, entry references
 * - `{T-CONV:Base64|Hex|Lower|Upper|Uri|Uri-Dec}` -> conversion of the expanded text
 * - `{T-REPLACE-RX:text, find, replacement}` -> regex replace
 *
 * [resolve] returns a single token's value. [expandText] walks mixed literal text and
 * `{...}` tokens for one field template.
 */
object AutoTypePlaceholders {

    /** Single-token value; null for an unknown/unsupported token. */
    fun resolve(token: String, ctx: AutoTypeResolveContext): String? {
        val e = ctx.entry
        // Checked before uppercasing so the field name keeps its case; a missing field gives ""
        // rather than null, so the token is still consumed.
        if (token.startsWith("S:", ignoreCase = true)) {
            return e.field(token.substring(2)) ?: ""
        }
        // Locale.ROOT keeps the case mapping independent of the device locale, so names such as
        // "title" always match under a Turkish locale.
        val name = token.uppercase(Locale.ROOT)
        when (name) {
            "USERNAME" -> return e.username ?: ""
            "PASSWORD" -> return e.password ?: ""
            "URL" -> return e.url ?: ""
            "TITLE" -> return e.title ?: ""
            "NOTES" -> return e.notes ?: ""
            "TOTP" -> return Totp.fromEntry(e)?.let { Totp.code(it, ctx.nowUnixSeconds) } ?: ""
            "DB_DIR" -> return ctx.dbDir ?: ""
        }
        // The part name is taken from the uppercased name, so {url:host} works; an unknown part
        // yields "" instead of null.
        if (name.startsWith("URL:")) {
            return resolveUrlPart(e.url ?: "", name.substring(4))
        }
        if (name.startsWith("DT_")) {
            return resolveDateTime(name.substring(3), ctx)
        }
        if (name.startsWith("REF:")) {
            // The original token is sliced here, not the uppercased name, so the search text keeps
            // its case.
            return resolveRef(token.substring(4), ctx)
        }
        if (name.startsWith("T-CONV:")) {
            return resolveConv(token.substring(7), ctx)
        }
        if (name.startsWith("T-REPLACE-RX:")) {
            return resolveReplaceRx(token.substring(13), ctx)
        }
        // Returning null tells expandText to copy the token back unchanged.
        return null
    }

    /**
     * Expand one field template: literal characters pass through unchanged, each `{TOKEN}` up to
     * its matching `}` is [resolve]d. An unknown token is left literal, and an unclosed `{` copies
     * the rest of the text as is.
     */
    fun expandText(fragment: String, ctx: AutoTypeResolveContext): String {
        // Example: with url "x", "a{URL}b" becomes "axb" and "{FOO}" stays "{FOO}".
        val out = StringBuilder()
        var i = 0
        while (i < fragment.length) {
            val c = fragment[i]
            if (c == '{') {
                // Tokens nest: the token ends at the '}' that pairs with this '{', so
                // "{T-CONV:{URL}/Upper}" is one token.
                val close = AutoTypeSequence.matchBrace(fragment, i)
                if (close < 0) {
                    // An unclosed brace ends the scan, and the rest of the text is copied
                    // verbatim.
                    out.append(fragment.substring(i))
                    break
                }
                val inner = fragment.substring(i + 1, close)
                out.append(resolve(inner, ctx) ?: ("{" + inner + "}"))
                i = close + 1
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }

    private fun resolveUrlPart(url: String, part: String): String {
        val u = parseUrl(url)
        // For userInfo "bob:pw", USERNAME gives "bob" and PASSWORD gives "pw". Without a ':',
        // USERNAME is the whole userInfo and PASSWORD is empty.
        return when (part) {
            "SCHEME", "SCM" -> u.scheme
            "HOST" -> u.host
            "PORT" -> u.port
            "PATH" -> u.path
            "QUERY" -> u.query
            "FRAGMENT" -> u.fragment
            "USERINFO" -> u.userInfo
            "USERNAME" -> u.userInfo.substringBefore(':', u.userInfo)
            "PASSWORD" -> if (u.userInfo.contains(':')) {
                // Only the first ':' splits, so "bob:p:w" gives "p:w".
                u.userInfo.substringAfter(':')
            } else {
                ""
            }

            "WITHOUTSCHEME", "RMVSCM" -> buildString {
                // Rebuilds everything after the scheme. Separators are added only for non-empty
                // parts, so no stray '@', ':', '?' or '#' appears.
                if (u.userInfo.isNotEmpty()) {
                    append(u.userInfo).append('@')
                }
                append(u.host)
                if (u.port.isNotEmpty()) {
                    append(':').append(u.port)
                }
                append(u.path)
                if (u.query.isNotEmpty()) {
                    append('?').append(u.query)
                }
                if (u.fragment.isNotEmpty()) {
                    append('#').append(u.fragment)
                }
            }

            else -> ""
        }
    }

    /** `{REF:<field>@<searchIn>:<searchText>}`, resolved via [AutoTypeResolveContext.refLookup]. */
    private fun resolveRef(spec: String, ctx: AutoTypeResolveContext): String? {
        // Example: "U@T:Bank" gives at=1 and colon=3, so wantField is 'U', searchIn is 'T' and
        // searchText is "Bank".
        val at = spec.indexOf('@')
        val colon = spec.indexOf(':', at + 1)
        // An empty field (at is 0), a missing '@' or a missing ':' makes the token unknown.
        if (at <= 0 || colon < 0) {
            return null
        }
        val wantField = spec[0].uppercaseChar()
        val searchIn = spec[at + 1].uppercaseChar()
        val searchText = expandSearchText(ctx, spec.substring(colon + 1))
        // Without a refLookup the result is null, so the token stays literal.
        return ctx.refLookup?.invoke(wantField, searchIn, searchText)
    }

    /** Placeholders inside a reference search text are expanded. */
    private fun expandSearchText(ctx: AutoTypeResolveContext, text: String): String = expandText(text, ctx)

    /** `{T-CONV:text, target}` -- the text is expanded, then converted; an unknown target leaves it as is. */
    private fun resolveConv(spec: String, ctx: AutoTypeResolveContext): String {
        val p = splitDelimited(spec)
        // A spec without a target still consumes the token and yields "".
        if (p.size < 2) {
            return ""
        }
        val s = expandText(p[0], ctx)
        // The target is compared in uppercase. HEX masks each UTF-8 byte to 0..255 and writes two
        // lowercase digits, so "A" becomes "41".
        return when (p[1].uppercase(Locale.ROOT)) {
            "BASE64" -> base64(s.toByteArray(Charsets.UTF_8))

            "URI" -> uriEncode(s)

            "URI-DEC" -> uriDecode(s)

            "HEX" -> s.encodeToByteArray().joinToString("") { it.toInt().and(0xFF).toString(16).padStart(2, '0') }

            "LOWER" -> s.lowercase(Locale.ROOT)

            "UPPER" -> s.uppercase(Locale.ROOT)

            else -> s
        }
    }

    /** `{T-REPLACE-RX:text, find, replacement}` — an invalid regex or replacement leaves the text unchanged. */
    private fun resolveReplaceRx(spec: String, ctx: AutoTypeResolveContext): String {
        val p = splitDelimited(spec)
        // Fewer than three parts yields "" rather than leaving the token literal.
        if (p.size < 3) {
            return ""
        }
        val s = expandText(p[0], ctx)
        // Regex throws IllegalArgumentException for a bad pattern. A bad group reference in the
        // replacement can throw either caught type; in both cases the expanded text is returned.
        return try {
            s.replace(Regex(p[1]), p[2])
        } catch (_: IllegalArgumentException) {
            s
        } catch (_: IndexOutOfBoundsException) {
            s
        }
    }
}
