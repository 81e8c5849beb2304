/*
 * Starts dictionary matching and scores the case and leet variants of a found word.
 * dictionaryMatch runs a DictMatcher walk for each start offset, each with a fresh DictMatchInfo.
 * addLeetChr tallies, for each letter of L33T_CHR, how often it appeared substituted and how often
 * unchanged. dictionaryEntropy turns those tallies, the capital and lower-case counts and the
 * word's rank into nats. A DictMatcher walk follows the dictionary's letter tree byte by byte and
 * forks at each leet character, one branch per letter it may stand for.
 */
package com.obvitro.llaves.core.generator.zxcvbn

import com.obvitro.llaves.core.generator.zxcvbn.ZxcvbnDictionary.Companion.BITS_CHILD_MAP_INDEX
import com.obvitro.llaves.core.generator.zxcvbn.ZxcvbnDictionary.Companion.BITS_CHILD_PATT_INDEX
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
    DictMatcher(dict, pw, start, result, DictMatchInfo()).walk(0, maxLen, DictWork(begin = start))
}

/** The characters of [text] as a NUL-terminated array. */
internal fun cBytes(text: String): IntArray =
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
        for (i in extra.leeted.lastIndex downTo 0) {
            if (extra.leeted[i] != 0) {
                // For each substituted letter: 1 substitution and 2 unchanged copies give k = 1
                // and c = 3, which adds C(3,1) + C(3,0) = 4.
                var c = extra.unLeet[i]
                if (length - extra.numLeet >= 0) c = min(c, length - extra.numLeet)
                var k = min(extra.leeted[i], c)
                c += extra.leeted[i]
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

/** The word a [DictMatcher] walk found last, as [dictionaryEntropy] prices it. */
class DictMatchInfo {
    var rank = 0
    var caps = 0
    var lower = 0
    var numLeet = 0
    val leeted = IntArray(L33T_CHR.size)
    val unLeet = IntArray(L33T_CHR.size)
}

/**
 * Where a dictionary walk stands: the tree node and word ordinal to go on from, the bytes and
 * case counts already read, the leet tallies and choices so far, and, for a walk that a leet
 * character branched off, [first], the letter it stands for.
 */
class DictWork(
    var startLoc: Int = 0,
    var ordinal: Int = 1,
    var pwdLength: Int = 0,
    val begin: Int,
    var caps: Int = 0,
    var lower: Int = 0,
    var numPossChrs: Int = 0,
    val leeted: IntArray = IntArray(L33T_CHR.size),
    val unLeet: IntArray = IntArray(L33T_CHR.size),
    val leetCnv: IntArray = IntArray(L33T_CNV.size / LEET_NORM_MAP_SIZE + 1),
    var first: Int = 0,
    val possChars: IntArray = IntArray(POSSIBLE_CHARS_SIZE),
) {
    /** A copy with its own arrays, for a branch of the walk. */
    fun copy(): DictWork = DictWork(
        startLoc, ordinal, pwdLength, begin, caps, lower, numPossChrs, leeted.copyOf(), unLeet.copyOf(),
        leetCnv.copyOf(), first, possChars.copyOf(),
    )
}

/**
 * Walks [dict]'s letter tree along [pw] from the word start [start] and adds every word it
 * reaches to [result]. A leet character forks the walk once for each letter it may stand for
 * that the tree allows next.
 */
class DictMatcher(
    private val dict: ZxcvbnDictionary,
    private val pw: IntArray,
    private val start: Int,
    private val result: MutableList<Match>,
    private val info: DictMatchInfo,
) {
    /** Walks on from [offset] bytes past [start], over at most [maxLen] bytes, from [work]. */
    fun walk(offset: Int, maxLen: Int, work: DictWork) {
        var ord = work.ordinal
        var caps = work.caps
        var lower = work.lower
        var nodeLoc = work.startLoc
        val possChars = work.possChars
        var numPossChrs = work.numPossChrs
        var nodeData = dict.nodes[nodeLoc]
        var len = 0
        while (pw.at(start + offset + len) != 0 && len < maxLen) {
            var c: Int
            if (len == 0 && work.first != 0) {
                c = work.first
            } else {
                c = pw[start + offset + len]
                val map = (nodeData and ((1 shl BITS_CHILD_PATT_INDEX) - 1)) * dict.childMapEntrySize
                numPossChrs = listPossibleChars(possChars, map)
                if (isUpper(c)) {
                    c = toLower(c)
                    caps++
                } else if (isLower(c)) {
                    lower++
                }
                val q = charBinSearch(c, L33T_CNV, 0, L33T_CNV.size / LEET_NORM_MAP_SIZE, LEET_NORM_MAP_SIZE)
                if (q >= 0) {
                    val i = q / LEET_NORM_MAP_SIZE
                    // A leet character already read as a letter in this word stands for it again.
                    val options = if (work.leetCnv[i] != 0) intArrayOf(c, work.leetCnv[i])
                    else L33T_CNV.copyOfRange(q, q + LEET_NORM_MAP_SIZE)
                    for (j in options.indices) {
                        if (options[j] <= ' '.code) break
                        val r = charBinSearch(options[j], possChars, 0, numPossChrs, 1)
                        if (r < 0) continue
                        // Option 0 is the character itself; the others are substitutions.
                        val w = work.copy()
                        w.startLoc = nodeLoc
                        w.ordinal = ord
                        w.pwdLength += len
                        w.caps = caps
                        w.lower = lower
                        w.first = possChars[r]
                        w.numPossChrs = numPossChrs
                        if (j != 0) {
                            w.leetCnv[i] = possChars[r]
                            addLeetChr(possChars[r], -1, w.leeted, w.unLeet)
                        }
                        walk(offset + len, maxLen - len, w)
                    }
                    return
                }
            }
            val x = charBinSearch(c, possChars, 0, numPossChrs, 1)
            if (x < 0) return
            addLeetChr(c, 0, work.leeted, work.unLeet)
            // Every word below the children ahead of the one taken comes earlier in rank order.
            val y = (nodeData ushr BITS_CHILD_PATT_INDEX) and ((1 shl BITS_CHILD_MAP_INDEX) - 1)
            nodeLoc = dict.childLocs[x + y]
            for (k in 0 until x) {
                val cLoc = dict.childLocs[k + y]
                ord += dict.endCountSmall[cLoc]
                if (cLoc < dict.endCountLarge.size) ord += dict.endCountLarge[cLoc] * 256
            }
            nodeData = dict.nodes[nodeLoc]
            if (dict.wordEndBits[nodeLoc shr 3] and (1 shl (nodeLoc and 7)) != 0) {
                var rank = dict.ranks[ord]
                // A rank with the top bit set is stored in steps of four above 32768.
                if (rank and (1 shl 15) != 0) rank = (rank and ((1 shl 15) - 1)) * 4 + (1 shl 15)
                info.caps = caps
                info.rank = rank
                info.lower = lower
                info.numLeet = work.leeted.sum()
                work.unLeet.copyInto(info.unLeet)
                work.leeted.copyInto(info.leeted)
                val length = work.pwdLength + len + 1
                val type = if (info.numLeet != 0) 3 else 2
                val m = Match(work.begin, length, dictionaryEntropy(length, info, pw, start), type)
                // A branch passes on only the bytes left after its fork as maxLen.
                addMatchRepeats(result, m, pw, start, maxLen)
                addResult(result, m, maxLen)
                ord++
            }
            len++
        }
    }

    /** Lists, sorted, the characters that lead on from the node whose child map starts at [map]. */
    private fun listPossibleChars(list: IntArray, map: Int): Int {
        var n = 0
        for (i in 0 until dict.childMapEntrySize) {
            val bits = dict.childMap[map + i]
            for (j in 0 until 8) if (bits and (1 shl j) != 0) list[n++] = dict.charSet[i * 8 + j]
        }
        list[n] = 0
        return n
    }
}
