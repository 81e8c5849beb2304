/*
 * The matchers that need no dictionary: dates, keyboard walks, character sequences and repeats.
 * Each one looks only at the bytes from its start offset, prices what it finds in nats and hands
 * every match to addResult, most also through addMatchRepeats so a pattern typed twice is found.
 * The keyboard tables list each key followed by its neighbours, a space standing for "no key".
 */
package com.obvitro.llaves.core.generator.zxcvbn

import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow

private const val MIN_YEAR = 1901
private const val MAX_YEAR = 2050
private const val MIN_SPATIAL_LEN = 3
private const val MIN_SEQUENCE_LEN = 3
private const val MIN_REPEAT_LEN = 2
private const val MAX_SEQUENCE_STEP = 5

/** Date layouts by length: d day, m month, y year, ? separator. */
private val DATE_FORMATS = listOf(
    "yyyy", "d?m?yy", "ddmmyy", "dmyyyy", "dd?m?yy", "d?mm?yy", "ddmyyyy", "dmmyyyy", "yyyymmd",
    "yyyymdd", "d?m?yyyy", "dd?mm?yy", "ddmmyyyy", "yyyy?m?d", "yyyymmdd", "dd?m?yyyy", "d?mm?yyyy",
    "yyyy?mm?d", "yyyy?m?dd", "dd?mm?yyyy", "yyyy?mm?dd",
)

private const val DATE_SEPARATORS = "/\\-_. "

/** Shifted and unshifted character pairs, sorted by the shifted one. */
private val US_SHIFT = cBytes("!1\"'#3\$4%5&7(9)0*8:;<,>.?/@2AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz^6_-{[|\\}]~`")
private val UK_SHIFT = cBytes("!1\"2\$4%5&7(9)0*8:;<,>.?/@'AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz^6_-{[|\\}]~#\u00a33\u00a44\u00ac`")

/** A keyboard layout: sorted rows of a key and its [numNear] - 1 neighbours. */
private class Keyboard(val keys: IntArray, val shifts: IntArray?, val numNear: Int, val numBlank: Int) {
    val numKeys = keys.size / numNear
}

/** Joins rows into one table, a space becoming 0. */
private fun keyTable(vararg rows: String): IntArray =
    rows.joinToString("").map { if (it == ' ') 0 else it.code }.toIntArray()

/** Key, left, up-left, up-right, right, down-right, down-left. */
private val UK_QWERTY = keyTable(
    "#']    ", "';[]# /", ",mkl.  ", "-0  =[p", ".,l;/  ", "/.;'   ",
    "09  -po", "1`  2q ", "21  3wq", "32  4ew", "43  5re", "54  6tr",
    "65  7yt", "76  8uy", "87  9iu", "98  0oi", ";lp['/.", "=-   ][",
    "[p-=]';", "\\  az  ", "][=  #'", "`   1  ", "a qwsz\\", "bvghn  ",
    "cxdfv  ", "dserfcx", "ew34rds", "fdrtgvc", "gftyhbv", "hgyujnb",
    "iu89okj", "jhuikmn", "kjiol,m", "lkop;.,", "mnjk,  ", "nbhjm  ",
    "oi90plk", "po0-[;l", "q 12wa ", "re45tfd", "sawedxz", "tr56ygf",
    "uy78ijh", "vcfgb  ", "wq23esa", "xzsdc  ", "yt67uhg", "z\\asx  ",
)

private val US_QWERTY = keyTable(
    "';[]  /", ",mkl.  ", "-0  =[p", ".,l;/  ", "/.;'   ", "09  -po",
    "1`  2q ", "21  3wq", "32  4ew", "43  5re", "54  6tr", "65  7yt",
    "76  8uy", "87  9iu", "98  0oi", ";lp['/.", "=-   ][", "[p-=]';",
    "\\]     ", "][= \\ '", "`   1  ", "a qwsz ", "bvghn  ", "cxdfv  ",
    "dserfcx", "ew34rds", "fdrtgvc", "gftyhbv", "hgyujnb", "iu89okj",
    "jhuikmn", "kjiol,m", "lkop;.,", "mnjk,  ", "nbhjm  ", "oi90plk",
    "po0-[;l", "q 12wa ", "re45tfd", "sawedxz", "tr56ygf", "uy78ijh",
    "vcfgb  ", "wq23esa", "xzsdc  ", "yt67uhg", "z asx  ",
)

private val DVORAK = keyTable(
    "' 12,a ", ",'23.oa", "-s/=  z", ".,34peo", "/l[]=-s", "09  [lr",
    "1`  2' ", "21  3,'", "32  4.,", "43  5p.", "54  6yp", "65  7fy",
    "76  8gf", "87  9cg", "98  0rc", "; aoq  ", "=/] \\ -", "[0  ]/l",
    "\\=     ", "][   =/", "`   1  ", "a ',o; ", "bxdhm  ", "cg89rth",
    "difghbx", "eo.pujq", "fy67gdi", "gf78chd", "hdgctmb", "iuyfdxk",
    "jqeuk  ", "kjuix  ", "lr0[/sn", "mbhtw  ", "ntrlsvw", "oa,.eq;",
    "p.45yue", "q;oej  ", "rc90lnt", "snl/-zv", "thcrnwm", "uepyikj",
    "vwnsz  ", "wmtnv  ", "xkidb  ", "yp56fiu", "zvs-   ",
)

/** Key, left, up-left, up, up-right, right, down-right, down, down-left. */
private val PC_KEYPAD = keyTable(
    "*/   -+98", "+9*-    6", "-*     +9", ".023     ",
    "/    *987", "0 123.   ", "1  4520  ", "214563.0 ",
    "3256   .0", "4  78521 ", "547896321", "6589+  32",
    "7   /854 ", "87 /*9654", "98/*-+ 65",
)

private val MAC_KEYPAD = keyTable(
    "*/     -9", "+69-    3", "-9/*   +6", ".023     ",
    "/=   *-98", "0 123.   ", "1  4520  ", "214563.0 ",
    "3256+  .0", "4  78521 ", "547896321", "6589-+ 32",
    "7   =854 ", "87 =/9654", "98=/*-+65", "=    /987",
)

private val KEYBOARDS = listOf(
    Keyboard(US_QWERTY, US_SHIFT, 7, 66),
    Keyboard(DVORAK, US_SHIFT, 7, 66),
    Keyboard(UK_QWERTY, UK_SHIFT, 7, 66),
    Keyboard(MAC_KEYPAD, null, 9, 44),
    Keyboard(PC_KEYPAD, null, 9, 44),
)

/** Finds dates in the layouts of [DATE_FORMATS] starting at [start]. */
fun dateMatch(result: MutableList<Match>, pw: IntArray, start: Int, maxLen: Int) {
    var prevLen = 0
    for (format in DATE_FORMATS) {
        var len = 0
        var year = 0
        var mon = 0
        var day = 0
        var yrLen = 0
        var sep = 0
        var fail = false
        for (f in format) {
            if (fail) break
            val c = pw.at(start + len)
            if (f == '?') {
                // The first separator fixes the one the rest of the date must use.
                if (sep == 0 && c.toChar() in DATE_SEPARATORS) sep = c
                fail = c != sep
            } else if (isDigit(c)) {
                when (f) {
                    'd' -> day = 10 * day + c - '0'.code
                    'm' -> mon = 10 * mon + c - '0'.code
                    else -> { year = 10 * year + c - '0'.code; yrLen++ }
                }
            } else {
                fail = true
            }
            len++
            // A layout cut short by the end of the password is judged on what it read.
            if (len >= maxLen) break
        }
        if (len < 4) fail = true
        if (!fail) {
            if ((yrLen > 3 || len <= 4) && (year < MIN_YEAR || year > MAX_YEAR)) {
                fail = true
            } else if (len > 4) {
                // A month above 12 with a day that could be a month is read the other way round.
                if (mon > 12 && day < 13) mon = day.also { day = mon }
                // Every month is taken to have 31 days.
                fail = mon !in 1..12 || day !in 1..31
            }
        }
        if (!fail && len > prevLen) {
            var e = when {
                len <= 4 -> ln(MAX_YEAR - MIN_YEAR + 1.0)
                yrLen > 3 -> ln(31 * 12 * (MAX_YEAR - MIN_YEAR + 1.0))
                else -> ln(31 * 12 * 100.0)
            }
            if (sep != 0) e += ln(4.0) // two bits for the separator
            val m = Match(start, len, e, 9)
            addMatchRepeats(result, m, pw, start, maxLen)
            addResult(result, m, maxLen)
            prevLen = len
        }
    }
}

/** Finds runs of adjacent keys on the [KEYBOARDS] starting at [start]. */
fun spatialMatch(result: MutableList<Match>, pw: IntArray, start: Int, maxLen: Int) {
    var curLen = maxLen
    while (curLen >= MIN_SPATIAL_LEN) {
        var len = 0
        for (k in KEYBOARDS) {
            val run = spatialRun(pw, start, curLen, k)
            len = run[0]
            if (len == 0) continue
            val turns = run[1]
            val shifts = run[2]
            // Counts the walks of length 2 to len with up to the found number of turns.
            var degree = (k.numNear - 1) - k.numBlank.toDouble() / k.numKeys
            val s = if (k.shifts != null) k.numKeys * 2 else k.numKeys
            var entropy = 0.0
            for (i in 2..len) {
                for (j in 1..min(turns, i - 1)) entropy += nCk(i - 1, j - 1) * degree.pow(j) * s
            }
            if (entropy > 0.0) entropy = ln(entropy)
            if (shifts != 0) {
                // Shifted keys are priced like capitals in a dictionary word.
                degree = 0.0
                for (i in 0..min(shifts, len - shifts)) degree += nCk(len, i)
                if (degree > 0.0) entropy += ln(degree)
            }
            val m = Match(start, len, entropy, 8)
            addMatchRepeats(result, m, pw, start, maxLen)
            addResult(result, m, maxLen)
        }
        // Only the last keyboard's run length sets the next, shorter attempt.
        curLen = len - 1
    }
}

/**
 * Follows adjacent keys of [k] from [start] over at most [maxLen] bytes: returns the run's
 * length, turns and shifted keys, or a zero length for a run shorter than [MIN_SPATIAL_LEN].
 */
private fun spatialRun(pw: IntArray, start: Int, maxLen: Int, k: Keyboard): IntArray {
    var shiftCount = 0
    var turns = 0
    var dir = -1
    var len = 0
    var prev = 0
    while (pw.at(start + len) != 0 && len < maxLen) {
        var cur = pw[start + len]
        var s = 0
        if (k.shifts != null) {
            val key = charBinSearch(cur, k.shifts, 0, k.shifts.size / 2, 2)
            if (key >= 0) {
                cur = k.shifts[key + 1]
                s = 1
            }
        }
        if (prev != 0) {
            // i is the direction of the neighbour typed next, 0 if it is not a neighbour.
            var i = 0
            val key = charBinSearch(prev, k.keys, 0, k.numKeys, k.numNear)
            if (key >= 0) {
                i = k.numNear - 1
                while (i > 0 && k.keys[key + i] != cur) i--
            }
            if (i == 0) break
            if (i != dir) turns++
            dir = i
            shiftCount += s
        }
        prev = cur
        len++
    }
    return if (len >= MIN_SPATIAL_LEN) intArrayOf(len, turns, shiftCount) else intArrayOf(0, 0, 0)
}

/** Finds runs of letters or digits that step up or down by the same amount, as "abc" or "8642". */
fun sequenceMatch(result: MutableList<Match>, pw: IntArray, start: Int, maxLen: Int) {
    val first = pw.at(start)
    var dir = pw.at(start + 1) - first
    var len = 0
    var isDigits = false
    val setLow: Int
    val setHigh: Int
    if (isLower(first)) {
        setLow = 'a'.code
        setHigh = 'z'.code
    } else if (isUpper(first)) {
        setLow = 'A'.code
        setHigh = 'Z'.code
    } else if (isDigit(first)) {
        setLow = '0'.code
        setHigh = '9'.code
        // In a falling run of digits a leading 0 stands for ten, as in "0987".
        if (first == '0'.code && isDigit(pw.at(start + 1)) && dir > MAX_SEQUENCE_STEP) {
            dir = pw.at(start + 1) - ('9'.code + 1)
        }
        isDigits = true
    } else {
        return
    }

    if (dir != 0 && dir in -MAX_SEQUENCE_STEP..MAX_SEQUENCE_STEP) {
        len++
        var p = start
        while (true) {
            val next = pw.at(p) + dir
            // A 0 after 9 in a rising run, or 9 after 0 in a falling one, ends the run as ten.
            if (isDigits && dir > 0 && next == '9'.code + 1 && pw.at(p + 1) == '0'.code) {
                len++
                break
            }
            if (isDigits && dir < 0 && pw.at(p) == '0'.code && pw.at(p + 1) == '9'.code + 1 + dir) {
                len++
                break
            }
            if (next > setHigh || next < setLow || pw.at(p + 1) != next) break
            len++
            p++
            if (len >= maxLen) break
        }
    }
    if (len >= MIN_SEQUENCE_LEN) {
        // Runs starting at either end of their set are the likeliest, so they cost one bit.
        var e = when {
            first.toChar() in "aAzZ019" -> LN2
            isDigits -> ln(10.0)
            isUpper(first) -> ln(26 * 2.0)
            else -> ln(26.0)
        }
        if (dir < 0) e += LN2
        for (i in len downTo MIN_SEQUENCE_LEN) {
            val m = Match(start, i, e + ln(i.toDouble()), 7)
            addMatchRepeats(result, m, pw, start, maxLen)
            addResult(result, m, maxLen)
        }
    }
}

/** Finds one character repeated, as "aaaa", and a brute-force block repeated, as "qxno6qxno6". */
fun repeatMatch(result: MutableList<Match>, pw: IntArray, start: Int, maxLen: Int) {
    val c = pw.at(start)
    var len = 1
    while (len < maxLen && c == pw.at(start + len)) len++
    if (len >= MIN_REPEAT_LEN) {
        val card = cardinality(pw, start, 1).toDouble()
        for (i in len downTo MIN_REPEAT_LEN) addResult(result, Match(start, i, ln(card * i), 6), maxLen)
    }
    // Each block is priced as brute force; addMatchRepeats adds its copies as type 1 + 32.
    for (blockLen in maxLen / 2 downTo MIN_REPEAT_LEN) {
        val block = Match(start, blockLen, ln(cardinality(pw, start, blockLen).toDouble()) * blockLen, 1)
        addMatchRepeats(result, block, pw, start, maxLen)
    }
}
