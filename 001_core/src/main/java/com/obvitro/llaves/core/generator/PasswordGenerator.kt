/*
 * Builds passwords and passphrases from uniformly random indices. Every choice goes through
 * randomInt, which draws 32-bit values from read32 and rejects values that would bias the result.
 * generate first takes one character from each enabled class, fills the rest from the joined pool,
 * and then shuffles. The object holds no mutable state.
 */
package com.obvitro.llaves.core.generator

import com.obvitro.llaves.core.crypto.secureRandomBytes

/**
 * Generates random passwords and passphrases. All randomness comes from
 * [secureRandomBytes].
 */
object PasswordGenerator {

    private const val LOWERCASE = "abcdefghijklmnopqrstuvwxyz"
    private const val UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val DIGITS = "0123456789"
    private const val SYMBOLS = "!@#\$%^&*()-_=+[]{};:,.?"
    /**
     * When avoidAmbiguous is set, these characters are removed from every class. For example,
     * DIGITS shrinks to "3479" and LOWERCASE to 24 letters.
     */
    private const val AMBIGUOUS = "O0oIl1|S5B8Z2G6"

    /**
     * Generates a password per [spec]. Includes at least one character of
     * each enabled character class, as far as the length allows.
     *
     * @throws IllegalArgumentException if [spec] enables no character class
     *   or has a non-positive length.
     */
    fun generate(spec: PasswordSpec): String {
        require(spec.length > 0) { "length must be positive" }

        // The filter drops disabled classes, which appear as empty strings. It would also drop a
        // class that ambiguity filtering had emptied.
        val classes = listOf(
            if (spec.lowercase) filterAmbiguous(LOWERCASE, spec.avoidAmbiguous) else "",
            if (spec.uppercase) filterAmbiguous(UPPERCASE, spec.avoidAmbiguous) else "",
            if (spec.digits) filterAmbiguous(DIGITS, spec.avoidAmbiguous) else "",
            if (spec.symbols) filterAmbiguous(SYMBOLS, spec.avoidAmbiguous) else "",
        ).filter { it.isNotEmpty() }

        require(classes.isNotEmpty()) { "at least one character class must be enabled" }

        // Fill characters are drawn per character, so larger classes dominate. With the defaults
        // the pool holds 26+26+10+23 = 85 characters.
        val pool = classes.joinToString("")
        val chars = ArrayList<Char>(spec.length)
        // One character of each enabled class, up to the requested length.
        for (cls in classes.take(spec.length)) {
            // take keeps list order, so with length 2 and all classes enabled, only lowercase and
            // uppercase get a guaranteed character.
            chars.add(cls[randomInt(cls.length)])
        }
        // Fill the remainder from the full pool.
        while (chars.size < spec.length) {
            chars.add(pool[randomInt(pool.length)])
        }
        // Without the shuffle, the guaranteed characters would always sit at the front in class
        // order.
        shuffle(chars)
        return chars.joinToString("")
    }

    /**
     * Generates a passphrase per [spec] using [wordList].
     *
     * @throws IllegalArgumentException if [spec] requests no words or the word
     *   list is empty.
     */
    fun generatePassphrase(
        spec: PassphraseSpec,
        wordList: List<String> = DefaultWordList.words,
    ): String {
        require(spec.words > 0) { "words must be positive" }
        require(wordList.isNotEmpty()) { "word list must not be empty" }

        return (0 until spec.words).joinToString(spec.separator) {
            // Each word is drawn independently, so repeats are possible.
            var word = wordList[randomInt(wordList.size)]
            if (spec.capitalize) {
                word = if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)
            }
            word
        }
    }

    private fun filterAmbiguous(set: String, avoid: Boolean): String =
        if (avoid) set.filter { it !in AMBIGUOUS } else set

    /** Fisher-Yates shuffle using [randomInt]. */
    private fun shuffle(chars: MutableList<Char>) {
        for (i in chars.size - 1 downTo 0) {
            // j falls in [0, i], which keeps every permutation equally likely.
            val j = randomInt(i + 1)
            val tmp = chars[i]
            chars[i] = chars[j]
            chars[j] = tmp
        }
    }

    /** Uniform random int in [0, bound) via rejection sampling over [secureRandomBytes]. */
    private fun randomInt(bound: Int): Int {
        require(bound > 0)
        // For bound 85, limit = 50529027 * 85 = 4294967295, so only the single top value is
        // rejected.
        val limit = (0x1_0000_0000L / bound) * bound // largest multiple of bound <= 2^32
        while (true) {
            val r = read32()
            if (r < limit) return (r % bound).toInt()
        }
    }

    private fun read32(): Long {
        val b = secureRandomBytes(4)
        // Masking with 0xFF stops negative bytes from sign-extending. The big-endian result lies
        // in [0, 2^32).
        return ((b[0].toLong() and 0xFF) shl 24) or
            ((b[1].toLong() and 0xFF) shl 16) or
            ((b[2].toLong() and 0xFF) shl 8) or
            (b[3].toLong() and 0xFF)
    }
}
