/*
 * Supplies the bundled passphrase word list: the EFF large list (7776 words, CC-BY 3.0), read once,
 * lazily, from the classpath and parsed like any imported list.
 */
package com.obvitro.llaves.core.generator

/** The default passphrase word list, from the resource `/wordlists/wordlist_en_eff.txt`. */
object DefaultWordList {
    /** The words in list order; a missing resource throws IllegalStateException. */
    val words: List<String> by lazy {
        val stream = DefaultWordList::class.java.getResourceAsStream("/wordlists/wordlist_en_eff.txt")
            ?: error("wordlists/wordlist_en_eff.txt is missing from the core jar")
        WordListFile.parse(stream.use { it.readBytes().decodeToString() })
    }
}
