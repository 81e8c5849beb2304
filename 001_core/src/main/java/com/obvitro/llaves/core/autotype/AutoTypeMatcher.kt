/*
 * Decides which keystroke sequence, if any, to type for an entry, given the foreground window
 * title and program. sequenceFor is the entry point: it needs a root-to-leaf group chain, which
 * groupChainTo can build. It first resolves the inherited sequence through effectiveSequence, then
 * tries the entry's window associations with matchesPattern and programAllowed, and falls back to
 * a title/URL-host heuristic. suggestPattern works in the other direction, turning a live window
 * title into an association pattern. The object holds no mutable state; only immutable constants
 * and regexes are shared.
 */
package com.obvitro.llaves.core.autotype

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.ProgramRestriction

/**
 * Pure autotype inheritance: decides the effective key sequence for an entry in the context
 * of a foreground window, walking from the leaf group up to the database root.
 *
 *  - effective sequence = entry override if non-blank, else the nearest ancestor group's
 *    `defaultAutoTypeSequence` (root falls back to {USERNAME}{TAB}{PASSWORD}{ENTER});
 *  - autotype is skipped when autotype is disabled for the entry or any group in its chain;
 *  - if a window association matches the window and its program restriction allows the
 *    program, its per-association sequence applies (blank = use the effective default);
 *  - if matching associations exist but none allows the program, the entry is not offered;
 *  - with no matching association, the title/URL heuristic decides.
 */
object AutoTypeMatcher {

    /**
     * The comparison in effectiveSequence is by equality, so a group default that is exactly this
     * text is trimmed just like the fallback.
     */
    const val ROOT_SEQUENCE = "{USERNAME}{TAB}{PASSWORD}{ENTER}"

    /** Resolves the effective sequence for [entry] in [chain] (root → leaf order), or null
     *  when autotype is disabled for the entry or any group in the chain.
     *  A user-set per-entry / group override is always honored verbatim. */
    fun effectiveSequence(entry: Entry, chain: List<Group>): String? {
        // Only an explicit false disables autotype; a null autoType or a null enabled flag falls
        // through to the group checks.
        if (entry.autoType?.enabled == false) return null
        // A null group flag means inherit, so only an explicit false anywhere in the chain blocks
        // autotype.
        if (chain.any { it.enableAutoType == false }) return null
        val override = entry.autoType?.defaultSequence
        if (!override.isNullOrBlank()) return override
        // The chain is walked leaf first, so the nearest non-blank default wins; for a chain of
        // root "A", child null and leaf "", the result is "A".
        val base = chain.asReversed().firstNotNullOfOrNull {
            it.defaultAutoTypeSequence?.takeIf(String::isNotBlank)
        } ?: ROOT_SEQUENCE
        // When the resolved sequence is the generic {USERNAME}{TAB}{PASSWORD}{ENTER} default,
        // drop any leg the specific credential cannot supply (an empty username leaves just
        // {PASSWORD}{ENTER}); with neither, the default is kept unchanged.
        // Custom group sequences are never modified.
        if (base == ROOT_SEQUENCE) {
            val hasUser = !entry.username.isNullOrEmpty()
            val hasPass = !entry.password.isNullOrEmpty()
            // For a username of "bob" with an empty password, the result is USERNAME_ONLY, which
            // is "{USERNAME}{ENTER}".
            if (hasUser || hasPass) {
                return when {
                    !hasUser -> PASSWORD_ONLY
                    !hasPass -> USERNAME_ONLY
                    else -> ROOT_SEQUENCE
                }
            }
        }
        return base
    }

    private const val USERNAME_ONLY = "{USERNAME}{ENTER}"
    private const val PASSWORD_ONLY = "{PASSWORD}{ENTER}"

    /** The group-inherited sequence lookup (no entry override). */
    fun groupSequence(chain: List<Group>): String? {
        // This applies the same group rules as effectiveSequence but has no entry checks and does
        // no trimming; an empty chain yields ROOT_SEQUENCE.
        if (chain.any { it.enableAutoType == false }) return null
        return chain.asReversed()
            .firstNotNullOfOrNull { it.defaultAutoTypeSequence?.takeIf(String::isNotBlank) }
            ?: ROOT_SEQUENCE
    }

    /** The full group path (root → leaf) from [root] down to the entry with [entryUuid], or null. */
    fun groupChainTo(root: Group, entryUuid: String): List<Group>? {
        // The search is depth-first and checks a group's own entries before its children, so the
        // first match in child order wins; the path is built by prepending each ancestor as the
        // recursion unwinds.
        if (root.entries.any { it.uuid == entryUuid }) return listOf(root)
        for (child in root.groups) {
            groupChainTo(child, entryUuid)?.let { return listOf(root) + it }
        }
        return null
    }

    /** The full group path (root → leaf) from [root] down to [groupUuid], or null. */
    fun groupChain(root: Group, groupUuid: String): List<Group>? {
        // The root itself can match, which gives a one-element chain.
        if (root.uuid == groupUuid) return listOf(root)
        for (child in root.groups) {
            groupChain(child, groupUuid)?.let { return listOf(root) + it }
        }
        return null
    }

    /** The sequence inherited from the ancestors of the last group in [chain]. */
    fun inheritedSequence(chain: List<Group>): String =
        groupSequence(chain.dropLast(1)) ?: ROOT_SEQUENCE

    /** Glob/regex match with the `//regex//` escape hatch; no match on bad regex. */
    fun matchesPattern(pattern: String, windowTitle: String): Boolean {
        // An empty pattern never matches, not even an empty title.
        if (pattern.isEmpty()) return false
        // The length check keeps "//" and "///" out of regex mode so they are treated as globs.
        // Regex mode matches anywhere in the title, while globs must match the whole title.
        if (pattern.length >= 4 && pattern.startsWith("//") && pattern.endsWith("//")) {
            val body = pattern.substring(2, pattern.length - 2)
            return runCatching { Regex(body, RegexOption.IGNORE_CASE).containsMatchIn(windowTitle) }
                .getOrDefault(false)
        }
        val regex = buildString {
            append('^')
            // Every character other than * is matched literally, so "*Mail*" matches "Inbox -
            // Mail" but "?" and "." have no special meaning.
            for (c in pattern) if (c == '*') append(".*") else append(Regex.escape(c.toString()))
            append('$')
        }
        return runCatching { Regex(regex, RegexOption.IGNORE_CASE).matches(windowTitle) }
            .getOrDefault(false)
    }

    /**
     * Suggests an association pattern for a live window title. For browser windows the title
     * is `Page Title — Browser`: returning it verbatim would match one specific page, so it
     * is reduced to `*PageTitle*`. Any other title is returned as is.
     */
    fun suggestPattern(windowTitle: String): String {
        // Zero-width spaces are removed and the title is trimmed before searching for separators,
        // and this cleaned title is also what gets returned.
        val title = windowTitle.replace("\u200B", "").trim()
        // The browser suffix follows the last occurrence of a separator; the suffix is
        // validated against the known browser-name set (WebBrowsers).
        for (sep in TITLE_SEPARATORS) {
            // Separators are tried in list order, and the first one whose suffix is a listed
            // browser name is used. The i > 0 check ignores a separator at the start, which would
            // leave no page text.
            val i = title.lastIndexOf(sep)
            if (i > 0) {
                val suffix = title.substring(i + sep.length).trim()
                if (WebBrowsers.titleNames.any { suffix.equals(it, ignoreCase = true) }) {
                    // For "(3) Inbox - Profile 2 — X", where X is a listed name, the page text is
                    // reduced to "Inbox", giving "*Inbox*".
                    var page = title.substring(0, i).trim()
                    // Unread badge "(3) Page Title".
                    page = page.replace(UNREAD_COUNT, "")
                    // Profile names in the title: " - Profile 2".
                    page = page.replace(BROWSER_PROFILE, "").trim()
                    // If stripping leaves nothing, the cleaned title is returned instead of "**".
                    return if (page.isEmpty()) title else "*$page*"
                }
            }
        }
        return title
    }

    /**
     * Associations are tried in list order, and the first one that matches the title and allows
     * the program wins. Because the effective sequence is resolved first, a disabled entry ignores
     * its associations.
     */
    fun sequenceFor(entry: Entry, chain: List<Group>, windowTitle: String, program: String? = null): String? {
        val sequence = effectiveSequence(entry, chain) ?: return null
        var anyAssociation = false
        for (assoc in entry.autoType?.associations.orEmpty()) {
            if (assoc.window.isNotBlank() && matchesPattern(assoc.window, windowTitle)) {
                anyAssociation = true
                if (programAllowed(assoc.restriction, assoc.program, program)) {
                    // A blank association sequence falls back to the effective sequence, including
                    // any trimming done by effectiveSequence.
                    return assoc.sequence.takeIf(String::isNotBlank) ?: sequence
                }
            }
        }
        // A title match with a disallowed program returns null without consulting the heuristic.
        if (anyAssociation) return null
        // This point is reached only when no association matched the title.
        return if (heuristicMatches(entry, windowTitle)) sequence else null
    }

    /** Whether an association's program [restriction] admits the foreground [program]. */
    fun programAllowed(restriction: ProgramRestriction, picked: String, program: String?): Boolean = when (restriction) {
        ProgramRestriction.ANY -> true
        // When the program is unknown (null), only ANY admits it.
        ProgramRestriction.BROWSER -> program != null && WebBrowsers.isBrowser(program)
        // ONLY requires a non-blank picked program, compared case-insensitively.
        ProgramRestriction.ONLY -> program != null &&
            picked.isNotBlank() && program.equals(picked, ignoreCase = true)
    }

    private fun heuristicMatches(entry: Entry, windowTitle: String): Boolean {
        if (windowTitle.isBlank()) return false
        val window = windowTitle.lowercase()
        val title = entry.title?.trim()
        // The entry title must appear as a case-insensitive substring, so "Bank" matches "my bank
        // - login".
        if (!title.isNullOrEmpty() && window.contains(title.lowercase())) return true
        val host = entry.url?.let(::urlHost)?.takeIf(String::isNotEmpty)
        return host != null && window.contains(host.lowercase())
    }

    /**
     * `https://u:p@www.example.com:8443/path` → `www.example.com`. User-info and port are
     * stripped.
     */
    private fun urlHost(url: String): String {
        var rest = url.trim()
        // Without a scheme the whole string is kept, so "example.com/x" still yields
        // "example.com".
        rest.indexOf("://").takeIf { it >= 0 }?.let { rest = rest.substring(it + "://".length) }
        // The path is cut first, then user-info, then the port, so "u:p@host:8443/a" yields
        // "host".
        return rest.substringBefore('/').substringAfter('@').substringBefore(':')
    }

    /**
     * The order matters: em dash and en dash are tried before the plain hyphen.
     */
    private val TITLE_SEPARATORS = listOf(" — ", " – ", " - ")

    // Unread badge: "(3) Page Title".
    private val UNREAD_COUNT = Regex("^\\(\\d+\\+?\\)\\s*")

    // Browser profile decoration in the title: " - Profile 2".
    private val BROWSER_PROFILE = Regex(
        "\\s+[-–—]\\s+(Profile|Perfil|Person|Persona)\\s+\\d+$",
        RegexOption.IGNORE_CASE,
    )
}
