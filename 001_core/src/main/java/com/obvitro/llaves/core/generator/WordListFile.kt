/*
 * Turns raw word-list text into an ordered list of unique words in a single pass over its lines.
 * It optionally skips a PGP clear-sign header and stops at the signature, strips dice indexes, and
 * removes duplicates with an insertion-ordered set. parse never checks MIN_WORDS.
 */
package com.obvitro.llaves.core.generator

/**
 * Parses a word list.
 *
 * Accepts both the dice-numbered `index word` format (leading numeric token is stripped) and the
 * plain one-word-per-line format. Blank lines are skipped, and a PGP clear-signed wrapper is
 * removed. Duplicates are dropped while keeping first-seen order.
 */
@Suppress("ComplexCondition", "NestedBlockDepth")
object WordListFile {
    /** Minimum number of words a list is expected to contain. */
    const val MIN_WORDS = 4000

    /**
     * Must match the whole trimmed line: digits, optionally joined by dashes as in "1-2-3", then
     * whitespace and one non-space token captured as group 2. "11111 abacus" becomes "abacus",
     * while a line with two words after the index is kept unchanged.
     */
    private val dicePrefix = Regex("""^[0-9]+(-[0-9]+)*\s+([^\s]+)$""")

    /**
     * For a PGP-signed input, the header block up to the first blank line is skipped, dash-escaped
     * lines are unescaped and reading stops at the signature. A leading dice index is stripped
     * from each line.
     *
     * @return Ordered list of unique words.
     */
    fun parse(text: String): List<String> {
        val lines = text.lines()
        val pgp = lines.firstOrNull()?.startsWith("-----BEGIN PGP SIGNED MESSAGE-----") == true
        var idx = 0
        if (pgp) {
            // Skips header lines up to the first blank line, which the main loop then drops as
            // empty; with no blank line, idx reaches the end and the result is empty.
            while (idx < lines.size && lines[idx].isNotBlank()) idx++
        }
        val out = LinkedHashSet<String>()
        while (idx < lines.size) {
            var line = lines[idx++]
            if (pgp && line.startsWith("-----BEGIN PGP SIGNATURE-----")) break
            // Clear-signed text escapes lines that begin with a dash by adding "- " in front, so
            // removing two characters restores the original line.
            if (pgp && line.startsWith("- ")) line = line.substring(2)
            var token = line.trim()
            token = dicePrefix.replace(token, "$2")
            // A token that appears again keeps its first position.
            if (token.isNotEmpty()) out.add(token)
        }
        return out.toList()
    }
}
