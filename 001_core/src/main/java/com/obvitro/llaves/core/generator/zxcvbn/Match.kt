/*
 * One candidate part of a password: where it starts, how many bytes it covers, what it costs and
 * which matcher found it. The matchers create these, addResult sets multiEntropy, and Zxcvbn.match
 * hands copies of the chosen ones to callers.
 */
package com.obvitro.llaves.core.generator.zxcvbn

/**
 * A matched span of the password. [type] is the matcher's code: 1 brute force, 2 dictionary,
 * 3 dictionary with leet, 6 repeat, 7 sequence, 8 spatial, 9 date, 11 long-password tail, plus 32
 * when the pattern is repeated. While matching, [entropy] is in nats; the matches returned by
 * [Zxcvbn.match] carry bits.
 */
class Match(
    /** Byte offset of the first matched byte. */
    var begin: Int,
    /** Bytes covered; the unmatched long-password tail stores its length negated while matching. */
    var length: Int,
    val entropy: Double,
    val type: Int,
) {
    /** [entropy] plus the surcharge for where the match sits in the password. */
    var multiEntropy: Double = 0.0
}
