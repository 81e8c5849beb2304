/*
 * Estimates password entropy by treating each character position as a graph node and each
 * candidate match as an edge from its start to its end. The forward matchers, the reversed-word
 * pass and the brute-force pass fill one length-sorted list per start position, pricing each match
 * in nats with a position surcharge. A Dijkstra search then finds the cheapest cover from position
 * 0 to the end and records the incoming match at each node. match walks that chain backwards to
 * report the chosen matches in bits.
 */
package com.obvitro.llaves.core.generator.zxcvbn

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min

/**
 * Password strength estimator after zxcvbn: the password is split into dictionary,
 * date, spatial, sequence, repeat and brute-force matches, and the cheapest
 * sequence of those matches gives its entropy.
 */
object Zxcvbn {

    /** Most characters handed to the matcher; longer passwords are extrapolated. */
    private const val ESTIMATE_THRESHOLD = 256

    /** Most characters pattern-matched; the rest are scored as one unmatched span. */
    private const val DETAIL_LEN = 100

    /**
     * Estimated entropy of [password], in bits. Only the first [ESTIMATE_THRESHOLD]
     * characters are matched; the characters past that are counted at the same
     * average rate per character.
     */
    fun passwordHealthEntropy(password: CharSequence): Double {
        val text = password.toString()
        // Truncation counts characters, but the head is then UTF-8 encoded, so a non-ASCII head
        // can exceed 256 bytes; match itself only pattern-matches the first 100 bytes.
        val head = text.take(ESTIMATE_THRESHOLD).encodeToByteArray()
        val base = matchEntropy(head)
        if (text.length <= ESTIMATE_THRESHOLD) return base
        // Linear extrapolation at the head's average rate: a 300-character password whose head
        // scores 80 bits gets 80 + 80/256 × 44 = 93.75 bits.
        return base + (base / ESTIMATE_THRESHOLD) * (text.length - ESTIMATE_THRESHOLD)
    }

    /** The password (raw bytes, up to the first NUL) → entropy in bits. */
    fun matchEntropy(bytes: ByteArray): Double = match(bytes).first

    /**
     * The password (raw bytes, up to the first NUL) → (entropy in bits, the matches
     * on the cheapest path through it). Only the first [DETAIL_LEN] bytes are
     * pattern-matched; any rest is added as a single unmatched span.
     */
    fun match(bytes: ByteArray): Pair<Double, List<Match>> {
        // The password ends at the first zero byte, and an empty one returns 0 bits with no
        // matches.
        var n = bytes.indexOf(0.toByte())
        if (n < 0) n = bytes.size
        if (n == 0) return 0.0 to emptyList()
        val pw = cString(bytes, n)

        val d = ZxcvbnDictionary.instance
        val matchLen = min(n, DETAIL_LEN)
        // The lists beyond matchLen - 1 are spares; paths[matchLen] receives the unmatched-tail
        // match added below.
        val pathLen = matchLen + 2
        val paths = List(pathLen) { mutableListOf<Match>() }

        for (i in 0 until matchLen) {
            val maxLen = matchLen - i
            dictionaryMatch(d, paths[i], pw, i, maxLen)
            dateMatch(paths[i], pw, i, maxLen)
            spatialMatch(paths[i], pw, i, maxLen)
            sequenceMatch(paths[i], pw, i, maxLen)
            repeatMatch(paths[i], pw, i, maxLen)
        }

        // Brute force must run last because it takes its span boundaries from every match already
        // stored.
        addReversedWords(d, paths, pw, matchLen)
        addBruteForce(paths, pw, matchLen, n)

        if (n > matchLen) {
            val junkLen = n - matchLen
            // Example: a 150-byte password leaves junkLen 50 and costs ln(100) ≈ 4.61 nats. The
            // negative length makes shortestPath treat it as one step to node matchLen + 1, and
            // because that length is below maxLen, addResult gives it the mid-password surcharge.
            val unmatchedEntropy = ln(2.0 * junkLen)
            addResult(paths[matchLen], Match(matchLen, -junkLen, unmatchedEntropy, 11), junkLen)
        }

        // The goal node is one past matchLen only when the tail match exists.
        val maxPathsSize = if (n > matchLen) matchLen + 1 else matchLen
        val minMatchList = Array<Match?>(maxPathsSize + 1) { null }
        val pathEntropy = shortestPath(paths, maxPathsSize, minMatchList)
        val bits = pathEntropy / LN2

        // Walk the predecessor chain back from the end, converting nats to bits.
        val matches = ArrayDeque<Match>()
        // Each stored match's begin is its predecessor node, and minMatchList[0] stays null, which
        // ends the walk. The copies carry bits and a positive length, so the matches in paths stay
        // as they are.
        var m: Match? = minMatchList[maxPathsSize]
        while (m != null) {
            matches.addFirst(Match(m.begin, abs(m.length), m.entropy / LN2, m.type).also {
                it.multiEntropy = m!!.multiEntropy / LN2
            })
            m = minMatchList[m.begin]
        }
        return bits to matches.toList()
    }

    /** Matches dictionary words spelled backwards. */
    private fun addReversedWords(d: ZxcvbnDictionary, paths: List<MutableList<Match>>, pw: IntArray, matchLen: Int) {
        val rev = IntArray(matchLen + 1)
        // rev holds the first matchLen values reversed, plus a NUL terminator, so "abc" becomes
        // "cba" followed by 0.
        for (j in 0..matchLen) rev[j] = if (j < matchLen) pw[matchLen - 1 - j] else 0
        for (i in 0 until matchLen) {
            val maxLen = matchLen - i
            val reversed = mutableListOf<Match>()
            dictionaryMatch(d, reversed, rev, i, maxLen)
            for (m in reversed) {
                // A reversed match at begin b of length L starts at original position matchLen - b
                // - L; with matchLen 5, b 1 and L 3 it starts at 1.
                m.begin = matchLen - (m.begin + m.length)
                addResult(paths[m.begin], m, maxLen)
            }
        }
    }

    /** Adds a brute-force match between every pair of positions where a match starts or ends. */
    private fun addBruteForce(paths: List<MutableList<Match>>, pw: IntArray, matchLen: Int, n: Int) {
        // The cost per character is ln of the whole password's cardinality; lowercase plus digits
        // gives ln 36 ≈ 3.58 nats.
        val simpleChars = ln(cardinality(pw, 0, n).toDouble())
        val endPresent = IntArray(matchLen + 1)
        for (i in 0 until matchLen) {
            for (m in paths[i]) {
                // Bit 1 marks a position where some match begins, bit 2 a position where some
                // match ends.
                endPresent[m.begin] = endPresent[m.begin] or 1
                endPresent[m.begin + m.length] = endPresent[m.begin + m.length] or 2
            }
        }
        endPresent[0] = 1 // the start and the end of the password are always boundaries
        endPresent[matchLen] = 2

        // Every boundary is joined to every later boundary. Since 0 and matchLen are always
        // boundaries, a path to the end always exists.
        for (i in 0 until matchLen) {
            if (endPresent[i] == 0) continue
            var j = i + 1
            while (j <= matchLen) {
                if (endPresent[j] != 0) {
                    addResult(paths[i], Match(i, j - i, simpleChars * (j - i), 1), matchLen - i)
                }
                j++
            }
        }
    }

    /**
     * Dijkstra over the match graph: records each position's cheapest incoming match
     * in [minMatch] and returns the cheapest total entropy to [maxPathsSize].
     */
    private fun shortestPath(paths: List<MutableList<Match>>, maxPathsSize: Int, minMatch: Array<Match?>): Double {
        val minEntropy = DoubleArray(maxPathsSize + 1) { Double.MAX_VALUE }
        val visited = BooleanArray(maxPathsSize + 1)
        minEntropy[0] = 0.0

        for (i in 0 until maxPathsSize) {
            var lowestMinEntropy = Double.MAX_VALUE
            var lowestIndex = 0
            for (k in 0 until maxPathsSize) {
                if (!visited[k] && minEntropy[k] < lowestMinEntropy) {
                    lowestIndex = k
                    lowestMinEntropy = minEntropy[k]
                }
            }
            visited[lowestIndex] = true
            val lEntropy = minEntropy[lowestIndex]
            for (m in paths[lowestIndex]) {
                // Only the unmatched-tail match has a negative length, and it advances one node.
                val len = if (m.length >= 0) m.length else 1
                val targetIdx = lowestIndex + len
                val targetEntropy = lEntropy + m.multiEntropy
                if (!visited[targetIdx] && targetEntropy < minEntropy[targetIdx]) {
                    minEntropy[targetIdx] = targetEntropy
                    minMatch[targetIdx] = m
                }
            }
        }
        return minEntropy[maxPathsSize]
    }

}
