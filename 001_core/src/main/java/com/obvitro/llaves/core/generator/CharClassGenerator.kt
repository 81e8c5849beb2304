/*
 * Turns a CharClassSpec into a random password. groups builds one character string for each
 * enabled class plus the custom characters, then drops excluded characters and empty groups.
 * isValid checks the spec against those groups, and generate requires that check to pass before it
 * draws anything. Every draw goes through randomInt, which turns four OS random bytes into an
 * unbiased index. No state is kept between calls.
 */
package com.obvitro.llaves.core.generator

import com.obvitro.llaves.core.crypto.secureRandomBytes

/**
 * Class-based password generator: assembles the enabled classes after the
 * look-alike filters, strips exclusions, adds literal custom characters; if
 * "every group at least once", places one char from each group then fills
 * randomly, then shuffles (CS-RNG Fisher-Yates) to avoid positional bias.
 */
object CharClassGenerator {

    /** The non-empty character groups the spec enables, after exclusions. */
    fun groups(spec: CharClassSpec): List<String> {
        val groups = ArrayList<String>()
        val c = spec.classes
        // With look-alikes excluded, the default classes shrink to 25 lowercase letters, 22
        // uppercase letters and 6 digits, for a 53-character pool.
        if (CharClass.LOWER in c) groups += 'a'.rangeTo('z').filter { !(spec.excludeLookAlike && it == 'l') }.joinToString("")
        if (CharClass.UPPER in c) groups += 'A'.rangeTo('Z').filter { !(spec.excludeLookAlike && it in "BGIO") }.joinToString("")
        if (CharClass.NUMBERS in c) groups += '0'.rangeTo('9').filter { !(spec.excludeLookAlike && it in "0168") }.joinToString("")
        if (CharClass.BRACES in c) groups += "()[]{}"
        if (CharClass.PUNCTUATION in c) groups += ",.:;"
        if (CharClass.QUOTES in c) groups += "\"'"
        if (CharClass.DASHES in c) groups += if (spec.excludeLookAlike) "-/\\_" else "-/\\_|"
        if (CharClass.MATH in c) groups += "!*+<=>?"
        if (CharClass.LOGOGRAMS in c) groups += "#\$%&@^`~"
        if (CharClass.EXTENDED_ASCII in c) {
            groups += (161..172).plus(174..255)
                .filter { !(spec.excludeLookAlike && it == 249) }
                .map { it.toChar() }.joinToString("")
        }
        if (spec.custom.isNotEmpty()) groups += spec.custom.toList().distinct().joinToString("")
        // Exclusions apply after assembly, so they also strip custom characters. A group emptied
        // this way is dropped and no longer counts toward the one-per-group minimum.
        return groups.map { g -> g.filterNot { it in spec.excluded } }.filter { it.isNotEmpty() }
    }

    /** Whether the spec can produce a password. */
    fun isValid(spec: CharClassSpec): Boolean {
        if (spec.classes.isEmpty() && spec.custom.isEmpty()) return false
        if (spec.length <= 0) return false
        val g = groups(spec)
        // Each group needs its own slot, so length 2 with the three default groups fails.
        if (spec.everyGroup && spec.length < g.size) return false
        return g.isNotEmpty()
    }

    fun generate(spec: CharClassSpec): String {
        require(isValid(spec)) { "invalid password generator settings" }
        val groups = groups(spec)
        val pool = groups.joinToString("")
        val out = ArrayList<Char>(spec.length)
        if (spec.everyGroup) {
            groups.forEach { g -> out += g[randomInt(g.length)] } // length >= size guaranteed
            while (out.size < spec.length) out += pool[randomInt(pool.length)]
            // Fisher-Yates shuffle.
            for (i in out.indices.reversed()) {
                val j = randomInt(i + 1)
                val t = out[i]; out[i] = out[j]; out[j] = t
            }
        } else {
            repeat(spec.length) { out += pool[randomInt(pool.length)] }
        }
        return out.joinToString("")
    }

    /** Uniform int in [0, bound) from the OS CSPRNG via bytes, rejection-sampled. */
    private fun randomInt(bound: Int): Int {
        val space = 1L shl 32
        // limit is the largest multiple of bound within 2^32. For bound 10 it is 4294967290, and
        // the six higher values are redrawn so that every remainder is equally likely.
        val limit = space / bound * bound
        while (true) {
            val b = secureRandomBytes(4)
            val v = ((b[0].toLong() and 0xFF) shl 24) or
                ((b[1].toLong() and 0xFF) shl 16) or
                ((b[2].toLong() and 0xFF) shl 8) or
                (b[3].toLong() and 0xFF)
            if (v < limit) return (v % bound).toInt()
        }
    }
}
