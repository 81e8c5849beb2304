package com.obvitro.llaves.core.generator

/**
 * The passphrase generator settings: [words] joined by [separator];
 * [capitalize] title-cases every word.
 */
data class PassphraseSpec(
    val words: Int = 5,
    val separator: String = "-",
    val capitalize: Boolean = false,
)
