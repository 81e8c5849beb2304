/*
 * Names the character classes a generated password may draw from; DEFAULT enables the letters and
 * digits, SPECIAL gathers the six symbol sets, and EXTENDED_ASCII belongs to neither set.
 */
package com.obvitro.llaves.core.generator

/**
 * Character classes for password generation. DEFAULT is lower, UPPER and
 * numbers; the special classes are opt-in.
 */
enum class CharClass {
    LOWER,
    UPPER,
    NUMBERS,
    BRACES, // ( ) [ ] { }
    PUNCTUATION, // , . : ;
    QUOTES, // " '
    DASHES, // - / \ _ |
    MATH, // ! * + < = > ?
    LOGOGRAMS, // # $ % & @ ^ ` ~
    EXTENDED_ASCII; // 161-172, 174-255

    companion object {
        val DEFAULT: Set<CharClass> = setOf(LOWER, UPPER, NUMBERS)
        val SPECIAL: Set<CharClass> =
            setOf(BRACES, PUNCTUATION, QUOTES, DASHES, MATH, LOGOGRAMS)
    }
}
