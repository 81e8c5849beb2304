/*
 * Turns a vault tree into ranked autocomplete lists. Usernames and custom field names are gathered
 * from every entry under the root group and ordered by how often they occur. matches then narrows
 * any such list to the typed text, while lastTag and withLastTag read and rewrite the last tag in
 * a comma- or semicolon-separated tag string.
 */
package com.obvitro.llaves.core.model

/**
 * Autocomplete candidates mined from the **whole vault**, not a single entry.
 *
 * Offering every value already used anywhere in the vault saves typing the same values over and over.
 */
object EntrySuggestions {
    /** Cap the dropdown. */
    const val MAX: Int = 8

    /** Every non-blank username in the vault, most-used first. */
    fun usernames(root: Group): List<String> =
        root.allEntries().mapNotNull { it.username?.takeIf(String::isNotBlank) }.byFrequency()

    /** Every custom *field name* in the vault, most-used first (not values). */
    fun customFieldNames(root: Group): List<String> =
        root.allEntries()
            .flatMap { entry -> entry.customFields.map { it.key } }
            .filter(String::isNotBlank)
            .byFrequency()

    /** Every tag in the vault. */
    fun tags(root: Group): List<String> = Tags.of(root.allEntries())

    /**
     * Candidates for what the user has typed so far.
     *
     * An exact match is dropped. Prefix matches rank above ones that merely contain the text.
     */
    fun matches(query: String, candidates: List<String>, max: Int = MAX): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Example: query "jo" against ["john", "Jo", "bojo"] puts "john" here, drops "Jo" as an
        // exact match ignoring case, and leaves "bojo" for containing.
        val starting = candidates.filter { it.startsWith(q, ignoreCase = true) && !it.equals(q, ignoreCase = true) }
        val containing = candidates.filter {
            // The !in starting check keeps a prefix match from being listed twice.
            it !in starting && !it.equals(q, ignoreCase = true) && it.contains(q, ignoreCase = true)
        }
        return (starting + containing).take(max)
    }

    /** The trimmed fragment after the last ',' or ';': the tag being typed. */
    fun lastTag(text: String): String =
        text.substringAfterLast(',').substringAfterLast(';').trim()

    /** [text] with its in-progress tag replaced by [tag], keeping earlier tags intact. */
    fun withLastTag(text: String, tag: String): String {
        // The later of the two separators wins, so ',' and ';' both split tags; for "a, b; c" the
        // cut lands on the ';' at index 4, giving head "a, b; ".
        val cut = maxOf(text.lastIndexOf(','), text.lastIndexOf(';'))
        // With no separator the whole text is the tag being typed, so all of it is replaced.
        val head = if (cut < 0) "" else text.substring(0, cut + 1) + " "
        return head.trimStart() + tag
    }

    /**
     * sortedByDescending is stable, so values with equal counts keep the order in which they were
     * first seen.
     */
    private fun List<String>.byFrequency(): List<String> =
        groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }
            .map { it.key }
}
