/*
 * Exercises three generators: PasswordGenerator building passwords from per-class switches,
 * CharClassGenerator working from named character groups with exclusions and custom characters,
 * and passphrases drawn from a word list parsed out of a PGP-signed text. Each test turns specs
 * into strings and asserts on length, on which characters appear and on which specs raise
 * IllegalArgumentException.
 */
package com.obvitro.llaves.core.generator

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class PasswordGenerationTest {
    /**
     * Characters counted as the symbol class; the backslash only keeps $ literal inside the Kotlin
     * string.
     */
    private val symbols = "!@#\$%^&*()-_=+[]{};:,.?"

    @Test
    fun passwordFromPasswordSpec() {
        val pw = PasswordGenerator.generate(PasswordSpec())
        assertEquals(20, pw.length)
        // Checks randomness by relying on two random 20-character draws not coinciding.
        assertNotEquals(pw, PasswordGenerator.generate(PasswordSpec()))
        // Each enabled class gets one character as far as the length allows, in class order.
        repeat(20) {
            // With length 4 and all four classes on, each class gets exactly one slot; 20 rounds
            // guard against one lucky random draw.
            val four = PasswordGenerator.generate(PasswordSpec(length = 4))
            assertEquals(listOf(1, 1, 1, 1), listOf<(Char) -> Boolean>(Char::isLowerCase, Char::isUpperCase, Char::isDigit, { c: Char -> c in symbols }).map { p -> four.count(p) })
            // With length 2 only the first two classes in order, lowercase then uppercase, fit.
            val two = PasswordGenerator.generate(PasswordSpec(length = 2))
            assertTrue(two.any(Char::isLowerCase) && two.any(Char::isUpperCase))
        }
        // A length of 300 makes any leaked ambiguous character all but certain to show up.
        assertTrue(PasswordGenerator.generate(PasswordSpec(length = 300, avoidAmbiguous = true)).none { it in "O0oIl1|S5B8Z2G6" })
        // Positional arguments: length 50, with digits as the only class still enabled.
        assertTrue(PasswordGenerator.generate(PasswordSpec(50, lowercase = false, uppercase = false, symbols = false)).all { it in "0123456789" })
        assertFailsWith<IllegalArgumentException> { PasswordGenerator.generate(PasswordSpec(length = 0)) }
        // All four classes off leaves nothing to draw from, so generation throws.
        assertFailsWith<IllegalArgumentException> { PasswordGenerator.generate(PasswordSpec(10, false, false, false, false)) }
    }

    @Test
    fun passwordFromCharClassSpec() {
        val pw = CharClassGenerator.generate(CharClassSpec())
        assertEquals(32, pw.length)
        assertTrue(pw.any(Char::isLowerCase) && pw.any(Char::isUpperCase) && pw.any(Char::isDigit))
        // The default spec keeps these characters out.
        assertTrue(pw.none { it in "lBGIO0168" })
        assertEquals(listOf("-/\\_"), CharClassGenerator.groups(CharClassSpec(classes = setOf(CharClass.DASHES))))
        // The EXTENDED_ASCII class is a single group of 93 characters.
        assertEquals(93, CharClassGenerator.groups(CharClassSpec(classes = setOf(CharClass.EXTENDED_ASCII))).single().length)
        // Exclusions also strip custom characters, and a group they empty is dropped.
        val custom = CharClassSpec(length = 40, classes = setOf(CharClass.NUMBERS), excludeLookAlike = false, custom = "xyzx", excluded = "0123456789y")
        // Worked case: custom "xyzx" drops the excluded y and the duplicate x, giving "xz", while
        // the NUMBERS group loses all ten digits and is omitted.
        assertEquals(listOf("xz"), CharClassGenerator.groups(custom))
        assertTrue(CharClassGenerator.generate(custom).all { it in "xz" })
        // Length 3 with three default groups forces exactly one character from each group.
        repeat(20) { assertEquals(3, CharClassGenerator.generate(CharClassSpec(length = 3)).let { s -> listOf(s.count(Char::isLowerCase), s.count(Char::isUpperCase), s.count(Char::isDigit)).count { it == 1 } }) }
        assertFalse(CharClassGenerator.isValid(CharClassSpec(length = 2)))
        assertFalse(CharClassGenerator.isValid(CharClassSpec(length = 0)))
        assertFalse(CharClassGenerator.isValid(CharClassSpec(classes = emptySet())))
        assertTrue(CharClassGenerator.isValid(CharClassSpec(length = 2, everyGroup = false)))
        assertFailsWith<IllegalArgumentException> { CharClassGenerator.generate(CharClassSpec(classes = setOf(CharClass.QUOTES), excluded = "\"'")) }
    }

    @Test
    fun passphraseFromAParsedWordListFile() {
        // The sample mixes dice-index prefixes split by a tab or a space, a dash-escaped line, a
        // multi-word line, a duplicate, and a trailing signature block.
        val signed = """
            |-----BEGIN PGP SIGNED MESSAGE-----
            |Hash: SHA256
            |
            |11111	abacus
            |11112 abdomen
            |1-2-3 able
            |- -dash
            |two words
            |abacus
            |
            |-----BEGIN PGP SIGNATURE-----
            |zzz
        """.trimMargin()
        val words = WordListFile.parse(signed)
        // Index prefixes and the "- " escape are removed, the duplicate abacus is dropped, and the
        // signature is ignored.
        assertEquals(listOf("abacus", "abdomen", "able", "-dash", "two words"), words)
        // CRLF endings, blank lines and surrounding spaces are all discarded.
        assertEquals(listOf("a", "b", "c"), WordListFile.parse("a\r\n\r\n b \nc"))
        // A signed header never closed by a blank line yields no words at all.
        assertEquals(emptyList(), WordListFile.parse("-----BEGIN PGP SIGNED MESSAGE-----\nHash: x\nword"))

        val phrase = PasswordGenerator.generatePassphrase(PassphraseSpec(words = 6, separator = ".", capitalize = true), words.take(3))
        val parts = phrase.split(".")
        assertEquals(6, parts.size)
        assertTrue(parts.all { it in listOf("Abacus", "Abdomen", "Able") })
        // Words are drawn with replacement, so a one-word list still fills two slots.
        assertEquals("abacus abacus", PasswordGenerator.generatePassphrase(PassphraseSpec(words = 2, separator = " "), listOf("abacus")))
        assertFailsWith<IllegalArgumentException> { PasswordGenerator.generatePassphrase(PassphraseSpec(words = 0), words) }
        assertFailsWith<IllegalArgumentException> { PasswordGenerator.generatePassphrase(PassphraseSpec(), emptyList()) }
    }
}
