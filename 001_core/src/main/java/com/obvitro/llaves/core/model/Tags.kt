/*
 * Splits tag text on comma, semicolon or tab, joins tags with commas, and gathers the distinct
 * tags of many entries, keeping the first spelling seen for each lowercase form before sorting
 * them case-insensitively.
 */
package com.obvitro.llaves.core.model

object Tags {
    private val DELIMITERS = Regex("[,;\t]")

    fun split(text: String): List<String> =
        text.split(DELIMITERS).map { it.trim() }.filter { it.isNotEmpty() }

    fun join(tags: List<String>): String = tags.joinToString(",")

    /** Removes the delimiters from a single tag and trims it. */
    fun clean(tag: String): String = tag.replace(DELIMITERS, "").trim()

    /** Every distinct tag used by [entries], de-duplicated case-insensitively, sorted. */
    fun of(entries: List<Entry>): List<String> {
        val byLower = LinkedHashMap<String, String>()
        for (entry in entries) {
            // putIfAbsent keeps the first spelling, so "Work" then "work" yields only "Work".
            for (tag in entry.tagList()) byLower.putIfAbsent(tag.lowercase(), tag)
        }
        return byLower.values.sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
}
