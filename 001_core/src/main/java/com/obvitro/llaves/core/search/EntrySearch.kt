/*
 * Filters password entries by a query of whitespace-separated terms, all of which must hold for an
 * entry to pass. A query goes through tokenize, which splits on unquoted whitespace, and then
 * parseTerm, which strips a leading sign, reads an optional field or is:/has: prefix, and builds a
 * Matcher. The resulting Terms are then tested with AND against each entry at a given Unix time. A
 * Matcher is either a case-insensitive substring test or a wildcard or /regex/ pattern compiled
 * with IGNORE_CASE, while State terms ignore the matcher and compute a property of the entry.
 */
package com.obvitro.llaves.core.search

import com.obvitro.llaves.core.generator.PasswordStrength
import com.obvitro.llaves.core.kdbx.epochSeconds
import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.otp.Totp

object EntrySearch {

    enum class Field(val aliases: Set<String>, val of: (Entry) -> String?) {
        TITLE(setOf("title"), Entry::title),
        USERNAME(setOf("user", "username"), Entry::username),
        PASSWORD(setOf("pw", "pass", "password"), Entry::password),
        URL(setOf("url"), Entry::url),
        NOTES(setOf("note", "notes"), Entry::notes),
        TAGS(setOf("tag", "tags"), Entry::tags);

        companion object {
            /**
             * The alias is lowercased first, so "User" and "USERNAME" both give USERNAME; null
             * means no field matched, and parseTerm then keeps the whole token as a default-field
             * term.
             */
            fun fromAlias(name: String): Field? {
                val key = name.lowercase()
                return entries.firstOrNull { key in it.aliases }
            }
        }
    }

    /** A field value test, case-insensitive. A matcher whose pattern failed to
     *  compile matches nothing. */
    interface Matcher {
        fun test(value: String): Boolean
        /** Whole-value variant, used for tags so `pass*` matches the tag "password"
         *  exactly rather than "encrypted-password" by containing it. */
        fun testWhole(value: String): Boolean = test(value)
    }

    /**
     * test is a substring check but testWhole is full equality, so tag:pass matches only a tag
     * equal to "pass", ignoring case.
     */
    private class PlainMatcher(val text: String) : Matcher {
        override fun test(value: String) = value.contains(text, ignoreCase = true)
        override fun testWhole(value: String) = value.equals(text, ignoreCase = true)
    }

    /** The `is:`/`has:` terms — computed from the entry, never a field. */
    sealed interface State {
        data class Expired(val days: Int) : State
        data object Weak : State
        data object HasTotp : State
        data object HasAttachment : State
        /** An unrecognised term — matches nothing. */
        data object Unknown : State

        /**
         * Expired(7) matches any entry whose expiry is at or before now plus 7 × 86400 seconds,
         * including ones already past; Expired(0) matches only expiries at or before nowUnix.
         */
        fun matches(entry: Entry, nowUnix: Long): Boolean = when (this) {
            is Expired -> entry.expires && entry.expiryUnix != null &&
                entry.expiryUnix <= nowUnix + days * 86400L
            // Weak skips entries with quality checking off, an empty or null password, or an
            // expiry already passed; the earlier isNullOrEmpty check is what makes the `!!` hold.
            Weak -> entry.qualityCheck && !entry.password.isNullOrEmpty() &&
                !entry.isExpired(nowUnix) && isWeakPassword(entry.password!!)
            HasTotp -> Totp.fromEntry(entry) != null
            HasAttachment -> entry.attachments.isNotEmpty()
            Unknown -> false
        }

        companion object {
            /**
             * Any prefix other than "is" is read as has:, since parseTerm only passes those two.
             */
            fun parse(prefix: String, word: String): State = when (prefix) {
                "is" -> when {
                    word.lowercase() == "weak" -> Weak
                    // "expired-30" gives 30. "expired", "expired-x" and "expiredsoon" all give 0,
                    // because substringAfter falls back to "" or toIntOrNull fails. "expired--5"
                    // parses -5, which is coerced to 0.
                    word.lowercase().startsWith("expired") -> Expired(
                        word.lowercase().substringAfter("expired-", "").toIntOrNull()?.coerceAtLeast(0) ?: 0,
                    )
                    else -> Unknown
                }
                else -> when (word.lowercase()) {
                    "totp" -> HasTotp
                    "attachment", "attachments" -> HasAttachment
                    else -> Unknown
                }
            }
        }
    }

    data class Term(
        /** null = match any of [DEFAULT_FIELDS]; ignored for [State] terms. */
        val field: Field?,
        val negated: Boolean,
        val matcher: Matcher,
        val state: State?,
    ) {
        fun matches(entry: Entry, nowUnix: Long): Boolean {
            val hit = when {
                state != null -> state.matches(entry, nowUnix)
                // Tags are split per entry and compared as whole values. Other fields use the
                // substring or contains test, and a null field value counts as no hit through the
                // `== true` comparison.
                field == Field.TAGS -> entry.tagList().any(matcher::testWhole)
                field != null -> field.of(entry)?.let(matcher::test) == true
                else -> DEFAULT_FIELDS.any { f ->
                    if (f == Field.TAGS) entry.tagList().any(matcher::testWhole)
                    else f.of(entry)?.let(matcher::test) == true
                }
            }
            // Negation is applied last, so a negated Unknown state such as -is:admin matches every
            // entry.
            return if (negated) !hit else hit
        }
    }

    /**
     * PASSWORD is left out, so unprefixed terms never search passwords; only a pw:, pass: or
     * password: prefix does.
     */
    private val DEFAULT_FIELDS = listOf(Field.TITLE, Field.USERNAME, Field.URL, Field.NOTES, Field.TAGS)

    /** Parses [query] and tests every term against [entry]: AND semantics. */
    fun matches(entry: Entry, query: String, nowUnix: Long = epochSeconds()): Boolean =
        parse(query).all { it.matches(entry, nowUnix) }

    /** Filters [entries] by [query]. An empty/whitespace query matches everything. */
    fun filter(entries: List<Entry>, query: String, nowUnix: Long = epochSeconds()): List<Entry> {
        val terms = parse(query)
        // With no terms, the caller's own list instance is returned rather than a copy.
        if (terms.isEmpty()) return entries
        return entries.filter { entry -> terms.all { it.matches(entry, nowUnix) } }
    }

    /** The token that filters to [tag], always quoted with inner backslashes and quotes escaped. */
    fun tagQuery(tag: String): String =
        "tag:\"" + tag.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Weak = rated [PasswordStrength.Quality.WEAK] or worse. */
    fun isWeakPassword(password: String): Boolean =
        PasswordStrength.quality(PasswordStrength.entropyBits(password)) <= PasswordStrength.Quality.WEAK

    // --- Parsing ----------------

    internal fun parse(query: String): List<Term> = tokenize(query).mapNotNull(::parseTerm)

    /** Shell-style tokenizer: bare/quoted/negated tokens separated by whitespace.
     *  Inside quotes, `\"` is a literal quote. */
    internal fun tokenize(query: String): List<String> {
        // For example, title:"my bank" -pw yields the tokens `title:my bank` and `-pw`. Quote
        // characters are dropped and may toggle quoting in the middle of a token.
        val tokens = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var escaped = false
        for (c in query) {
            when {
                escaped -> { cur.append(c); escaped = false }
                // A backslash escapes the next character only inside quotes; outside quotes it is
                // kept literally.
                c == '\\' && inQuotes -> { escaped = true }
                c == '"' -> inQuotes = !inQuotes
                c.isWhitespace() && !inQuotes -> {
                    if (cur.isNotEmpty()) { tokens.add(cur.toString()); cur.clear() }
                }
                else -> cur.append(c)
            }
        }
        // Flushes the last token. An unclosed quote simply runs to the end of the query.
        if (cur.isNotEmpty()) tokens.add(cur.toString())
        return tokens
    }

    private fun parseTerm(raw: String): Term? {
        var token = raw
        var negated = false
        when {
            // Only one leading sign is removed, so --x becomes a negated term for "-x".
            token.firstOrNull() == '-' -> { negated = true; token = token.substring(1) }
            // A lone leading '+' is noise, not inclusion syntax.
            token.firstOrNull() == '+' -> { token = token.substring(1) }
        }
        // A lone "-" or "+" yields no term and is dropped from the query.
        if (token.isEmpty()) return null
        // Unknown field prefix → treat as a plain (sub-)term rather than erroring.
        var field: Field? = null
        var state: State? = null
        val colon = token.indexOf(':')
        if (colon > 0) {
            val prefix = token.substring(0, colon).lowercase()
            val value = token.substring(colon + 1)
            when {
                prefix == "is" || prefix == "has" -> {
                    state = State.parse(prefix, value); token = value
                }
                Field.fromAlias(prefix) != null -> {
                    field = Field.fromAlias(prefix); token = value
                }
                // else: unknown prefix — keep the whole token as a default-field term.
            }
        }
        // A prefix with no value, such as "title:", is dropped rather than matching everything or
        // nothing.
        if (token.isEmpty()) return null
        // State terms ignore the matcher. An unknown state term (`is:admin`)
        // matches NOTHING: silently dropping it would widen the query instead of failing.
        if (state != null) return Term(null, negated, NothingMatcher, state)
        return Term(field, negated, buildMatcher(token), null)
    }

    private object NothingMatcher : Matcher {
        override fun test(value: String) = false
    }

    private fun buildMatcher(text: String): Matcher {
        // Regex: /pattern/
        if (text.length >= 3 && text.startsWith("/") && text.endsWith("/")) {
            // "//" is shorter than three characters and so stays plain text, while "/a.b/" becomes
            // the regex a.b.
            return regexMatcher(text.substring(1, text.length - 1))
        }
        // Wildcard: * matches any run of chars; anchored only in whole-value tests.
        if ('*' in text) {
            val regex = buildString {
                // Every non-star character is escaped, so "*bank" becomes ".*" plus a literal
                // "bank". Unanchored, it matches the title "my bank account".
                for (c in text) append(if (c == '*') ".*" else Regex.escape(c.toString()))
            }
            return regexMatcher(regex)
        }
        return PlainMatcher(text)
    }

    private fun regexMatcher(body: String): Matcher {
        // No query may throw: a malformed pattern yields a matcher that matches nothing.
        val re = runCatching { Regex(body, RegexOption.IGNORE_CASE) }.getOrNull()
        // If compilation failed, re is null and both tests return false.
        return object : Matcher {
            override fun test(value: String) = re?.containsMatchIn(value) ?: false
            override fun testWhole(value: String) = re?.matches(value) ?: false
        }
    }
}
