/*
 * Filters and ranks the pickable icons against a free-text query. Queries and tags both pass
 * through fold, so comparisons ignore case, the listed accents and extra whitespace. The tags are
 * folded once into a lazy map keyed by icon id. For each query word, score takes the best weight
 * among an icon's tags and adds these up, and it drops any icon that some word misses entirely.
 */
package com.obvitro.llaves.core.model

/**
 * Accent-insensitive search over the catalog icons. Each icon's tags live in [CatalogIcon.en],
 * [CatalogIcon.es], [CatalogIcon.ca] and [CatalogIcon.sv]; [search] ranks the icons whose tags
 * match every query word. An icon counts if *any* of its tags matches, whatever the language.
 */
object IconCatalog {

    /** The full set of pickable icons. */
    val icons: List<CatalogIcon>
        get() = ICON_CATALOG

    /** The icons without a standard index. */
    val gallery: List<CatalogIcon>
        get() = ICON_CATALOG.filter { it.standardIndex == null }

    /**
     * Ranked, accent-insensitive icons for [query], most relevant first, ties kept in catalog
     * order. A blank [query] returns the whole catalog.
     */
    fun search(query: String): List<CatalogIcon> {
        // Splitting on single spaces is enough because fold has already collapsed whitespace runs;
        // the filter handles an empty folded query, where split yields one empty token.
        val tokens = fold(query).split(' ').filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return icons

        // Each surviving icon keeps its score and original index, e.g. scores 8, 8, 6 at indexes
        // 3, 1, 0 sort to indexes 1, 3, 0, giving the stable catalog-order tie-break.
        return icons
            .withIndex()
            .mapNotNull { (order, icon) -> score(icon, tokens)?.let { Triple(icon, it, order) } }
            .sortedWith(compareByDescending<Triple<CatalogIcon, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
    }

    /**
     * One icon's search tag: accent-folded [text], and whether it is the first tag of its
     * language list.
     */
    private class Tag(val text: String, val primary: Boolean) {
        /** [text] split into its individual words (the unit a query token matches against). */
        val words: List<String> = text.split(' ', '-').filter { it.isNotEmpty() }
    }

    /**
     * Per-icon search tags, keyed by icon id: the English, Spanish, Catalan and Swedish tags in
     * that order, accent-folded. Built once, on first use.
     */
    private val folded: Map<String, List<Tag>> by lazy {
        // The primary flag marks index 0 of each language list separately, so an icon can have up
        // to four primary tags; duplicate ids would keep only the last icon's tags, as associate
        // overwrites earlier keys.
        ICON_CATALOG.associate { icon ->
            icon.id to listOf(icon.en, icon.es, icon.ca, icon.sv).flatMap { words ->
                words.mapIndexed { i, w -> Tag(fold(w), primary = i == 0) }
            }
        }
    }

    /**
     * Icons missing from the map get no tags, so score returns null for them and search leaves
     * them out.
     */
    private fun searchTags(icon: CatalogIcon): List<Tag> = folded[icon.id] ?: emptyList()

    /**
     * `true` when [name] matches [query] — every query word is found in [name]'s
     * accent-folded text, as a substring. A blank [query] matches nothing.
     */
    fun nameMatches(name: String, query: String): Boolean {
        val tokens = fold(query).split(' ').filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return false

        val nameText = fold(name)
        // Unlike search, this is a plain substring test with no word boundaries or ranking: "ail"
        // matches "Email".
        return tokens.all { token -> nameText.contains(token) }
    }

    /**
     * The icon's total match weight over all query words, or null if some word matches none of
     * its tags. An exact tag beats a whole word within a longer tag, which beats a mere prefix.
     */
    private fun score(icon: CatalogIcon, tokens: List<String>): Int? {
        val tags = searchTags(icon)
        var total = 0
        for (token in tokens) {
            // maxOfOrNull yields null only when the icon has no tags, and the elvis then treats
            // that as a miss.
            val best = tags.maxOfOrNull { tag ->
                val base = when {
                    tag.text == token -> 6                                   // exact tag: "mail" -> tagged exactly "mail"
                    tag.words.any { it == token } -> 4                       // a whole word: "mail" within "instant-mail"
                    tag.words.any { it.startsWith(token) } -> 2              // a prefix: "mail" -> "email"
                    else -> 0
                }
                when {
                    base == 0 -> 0
                    // A primary exact tag scores 8 and a primary whole word 6, so a primary
                    // whole-word match ties a non-primary exact match.
                    tag.primary -> base + 2                                  // the first tag of a language list outranks the rest
                    else -> base
                }
            } ?: 0
            // A single unmatched word rejects the whole icon, which gives search its every-word
            // requirement.
            if (best == 0) return null
            // Example: for "mail box", a primary exact hit (8) plus a non-primary prefix hit (2)
            // totals 10.
            total += best
        }
        return total
    }

    /**
     * Lowercases [text], maps each accented character in [FOLDS] to its base letter and
     * collapses spaces, tabs and newlines to single spaces, so query and tags compare
     * accent- and case-insensitively.
     */
    internal fun fold(text: String): String = buildString {
        // Lookup happens after lowercasing, so FOLDS needs only lowercase keys; characters not in
        // FOLDS pass through unchanged.
        for (raw in text.lowercase()) {
            append(FOLDS[raw] ?: raw)
        }
    }.split(' ', '\t', '\n').filter { it.isNotEmpty() }.joinToString(" ")

    /** Each accented character's un-accented base letter, so [fold] maps one character to one. */
    private val FOLDS: Map<Char, Char> = buildMap {
        // Each string spreads its characters into separate map entries that all point to the
        // shared base letter.
        listOf(
            "àáâãäå" to 'a',
            "èéêë" to 'e',
            "ìíîï" to 'i',
            "òóôõö" to 'o',
            "ùúûü" to 'u',
            "ñ" to 'n',
            "ç" to 'c',
            "ý" to 'y',
        ).forEach { (accented, base) -> accented.forEach { put(it, base) } }
    }
}
