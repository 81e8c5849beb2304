/*
 * Holds shared helpers for the matchers: ASCII character classes, NUL-terminated int arrays,
 * binomials, a strided binary search and character-space sizing. addResult is the one gate through
 * which matches enter a start position's list. It adds the position surcharge and keeps one match
 * per length, in ascending length order. addMatchRepeats feeds it repeated copies of a match.
 */
package com.obvitro.llaves.core.generator.zxcvbn

import kotlin.math.ln

private const val MULTI_END_ADDITION = 1.0 // extra nats (in units of LN2) for a match that reaches the end
private const val MULTI_MID_ADDITION = 1.75 // extra nats (in units of LN2) for a match that stops before the end

/**
 * Dividing nats by LN2 gives bits.
 */
val LN2 = ln(2.0)

fun isLower(c: Int): Boolean = c in 0x61..0x7a
fun isUpper(c: Int): Boolean = c in 0x41..0x5a
fun isDigit(c: Int): Boolean = c in 0x30..0x39

fun toLower(c: Int): Int = if (isUpper(c)) c + 32 else c


/** Converts the first [length] bytes into a NUL-terminated array of unsigned values. */
fun cString(bytes: ByteArray, length: Int = bytes.size): IntArray =
    IntArray(length + 1) { if (it < length) bytes[it].toInt() and 0xff else 0 }

/** The value at [index], or 0 (NUL) outside the array. */
fun IntArray.at(index: Int): Int = if (index in indices) this[index] else 0


/** n choose k. */
fun nCk(n: Int, k: Int): Double {
    // Dividing after each multiply keeps r an exact whole number; nCk(5,2) gives 5/1 = 5, then
    // 5×4/2 = 10.
    var r = 1.0
    if (k > n) return 0.0
    if (k == 0) return 1.0
    var remaining = n
    for (d in 1..k) {
        r *= remaining
        remaining--
        r /= d
    }
    return r
}

/**
 * Binary search for [ch] in a sorted [table] of [numEnts] entries of [sizeEnt]
 * values each, starting at [from]; returns its index or -1.
 */
fun charBinSearch(ch: Int, table: IntArray, from: Int, numEnts: Int, sizeEnt: Int): Int {
    // Returns the index into table, not the entry number. Searching 'o' in L33T_CHR: mid 6 'l'
    // moves right to ents 7 with count 5, then mid 9 't' and mid 8 's' cut count to 1, and mid 7
    // matches.
    var ents = from
    var count = numEnts
    while (count > 0) {
        val mid = ents + (count shr 1) * sizeEnt
        val dif = ch - table[mid]
        if (dif == 0) return mid
        if (dif > 0) {
            ents = mid + sizeEnt
            count--
        }
        count = count shr 1
    }
    return -1
}

/** Determines the character space used in a password. */
fun cardinality(pw: IntArray, start: Int, length: Int): Int {
    // Stops at a NUL or after length values; "ab1!" sets the lower, digit and other-ASCII bits,
    // giving 26 + 10 + 33 = 69.
    var types = 0
    var i = start
    var len = length
    while (len > 0) {
        val c = pw.at(i++)
        if (c == 0) break
        types = types or when {
            isLower(c) -> 0x01
            isUpper(c) -> 0x02
            isDigit(c) -> 0x04
            c <= 127 -> 0x08
            else -> 0x10
        }
        len--
    }
    var card = 0
    if (types and 0x01 != 0) card += 26  // lower
    if (types and 0x02 != 0) card += 26  // upper
    if (types and 0x04 != 0) card += 10  // numbers
    if (types and 0x08 != 0) card += 33  // other ASCII
    if (types and 0x10 != 0) card += 100 // non-ASCII bytes
    return card
}

/** Whether the [n] values at [a] and at [b] in [pw] are equal, stopping at a NUL. */
fun sameBytes(pw: IntArray, a: Int, b: Int, n: Int): Boolean {
    for (i in 0 until n) {
        val ca = pw.at(a + i)
        if (ca != pw.at(b + i)) return false
        if (ca == 0) break
    }
    return true
}

/**
 * Scores [match] with its position surcharge and keeps it in [paths], which is
 * ordered by length, unless a cheaper match of the same length is already there.
 */
fun addResult(paths: MutableList<Match>, match: Match, maxLen: Int) {
    // A match at position 0 pays nothing extra, one reaching maxLen adds 1 bit, and any other adds
    // 1.75 bits, so 10 nats mid-password becomes about 11.21.
    match.multiEntropy = if (match.begin == 0) match.entropy
    else if (match.length >= maxLen) match.entropy + MULTI_END_ADDITION * LN2
    else match.entropy + MULTI_MID_ADDITION * LN2
    var i = 0
    // On a length tie, only a strictly cheaper match replaces the stored one.
    while (i < paths.size && paths[i].length < match.length) i++
    if (i < paths.size && paths[i].length == match.length) {
        if (paths[i].multiEntropy > match.multiEntropy) paths[i] = match
    } else {
        paths.add(i, match)
    }
}

/** Adds matches of repeats to longer repeats. */
fun addMatchRepeats(paths: MutableList<Match>, match: Match, pw: IntArray, start: Int, maxLen: Int) {
    var repeat = start + match.length
    var i = 2
    // match.length must be positive. Each pass compares copy i with the first copy, and each extra
    // copy adds ln i: three copies add ln 3 ≈ 1.10 nats. The type code is raised by 32.
    while (maxLen >= match.length * i && sameBytes(pw, start, repeat, match.length)) {
        val entropy: Double = match.entropy + ln(i.toDouble())
        addResult(paths, Match(match.begin, match.length * i, entropy, match.type + 32), maxLen)
        repeat += match.length
        i++
    }
}
