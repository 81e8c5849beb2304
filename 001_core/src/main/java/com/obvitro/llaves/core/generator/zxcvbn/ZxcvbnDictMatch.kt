/*
 * Starts dictionary matching and scores the case and leet variants of a found word.
 * dictionaryMatch runs a DictMatcher walk for each start offset, each with a fresh DictMatchInfo.
 * addLeetChr tallies, for each letter of L33T_CHR, how often it appeared substituted and how often
 * unchanged. dictionaryEntropy turns those tallies, the capital and lower-case counts and the
 * word's rank into nats.
 */
package com.obvitro.llaves.core.generator.zxcvbn

import kotlin.math.ln
import kotlin.math.min

/** Letters that leet characters can stand for, sorted and NUL-terminated. */
internal val L33T_CHR = cBytes("abcegilostxz")

/** Each leet character followed by the letters it may stand for, in fields of three. */
internal val L33T_CNV = cBytes("!i \$s %x (c +t 0o 1il2z 3e 4a 5s 6g 7lt8b 9g <c @a [c {c |il")

private const val LEET_NORM_MAP_SIZE = 3

private const val POSSIBLE_CHARS_SIZE = 65

/**
 * Finds every dictionary match of the password bytes starting at offset
 * [start], bounded by [maxLen], and appends them to [result].
 */
fun dictionaryMatch(dict: ZxcvbnDictionary, result: MutableList<Match>, pw: IntArray, start: Int, maxLen: Int) {
    DictMatcher(dict, pw, start, result, DictMatchInfo()).walk(0, maxLen, DictWork(wBeg = start))
}

/** The characters of [text] as a NUL-terminated array. */
private fun cBytes(text: String): IntArray =
    IntArray(text.length + 1) { if (it < text.length) text[it].code else 0 }

/**
 * Counts [c] under the letter it is found at in [L33T_CHR]: as substituted for a
 * positive [isLeet], as substituted instead of unchanged for a negative one, and as
 * unchanged otherwise. Characters not in the table are ignored.
 */
internal fun addLeetChr(c: Int, isLeet: Int, leeted: IntArray, unLeet: IntArray) {
    // lastIndex equals the letter count because of the trailing NUL, and the returned index is the
    // letter's position in L33T_CHR.
    val i = charBinSearch(c, L33T_CHR, 0, L33T_CHR.lastIndex, 1)
    if (i < 0) return
    when {
        // The counts wrap within 0..255.
        isLeet > 0 -> leeted[i] = (leeted[i] + 1) and 0xff
        isLeet < 0 -> {
            leeted[i] = (leeted[i] + 1) and 0xff
            // A negative isLeet moves one count from unchanged to substituted.
            unLeet[i] = (unLeet[i] - 1) and 0xff
        }
        else -> unLeet[i] = (unLeet[i] + 1) and 0xff
    }
}

/** Entropy, in nats, of a dictionary word: its rank plus its case and leet variations. */
internal fun dictionaryEntropy(length: Int, extra: DictMatchInfo, pw: IntArray, wordStart: Int): Double {
    var e = 0.0
    if (extra.caps != 0) {
        e += when {
            // All capitals, or a single capital at the first or last letter, costs one bit.
            extra.caps == length -> LN2
            extra.caps == 1 && (isUpper(pw.at(wordStart)) || isUpper(pw.at(wordStart + length - 1))) -> LN2
            else -> {
                // Sums the ways to place up to min(caps, lower) capitals among the letters: 2
                // capitals and 4 lower give C(6,0) + C(6,1) + C(6,2) = 22, and ln 22 ≈ 3.09 nats.
                var sum = 0.0
                var d = min(extra.caps, extra.lower)
                val c = extra.lower + extra.caps
                while (d >= 0) {
                    sum += nCk(c, d)
                    d--
                }
                if (sum > 0.0) ln(sum) else 0.0
            }
        }
    }
    if (extra.numLeet != 0) {
        var d = 0.0
        var i = extra.leeted.lastIndex
        while (0 <= i) {
            val j = i
            i--
            if (extra.leeted[j] != 0) {
                // For each substituted letter: 1 substitution and 2 unchanged copies give k = 1
                // and c = 3, which adds C(3,1) + C(3,0) = 4.
                var c = extra.unLeet[j]
                if (length - extra.numLeet >= 0) c = min(c, length - extra.numLeet)
                var k = min(extra.leeted[j], c)
                c += extra.leeted[j]
                while (k >= 0) {
                    d += nCk(c, k)
                    k--
                }
            }
        }
        d = if (d > 0.0) ln(d) else 0.0
        // Any use of leet costs at least one bit.
        if (d < LN2) d = LN2
        e += d
    }
    return e + ln(extra.rank.toDouble())
}
