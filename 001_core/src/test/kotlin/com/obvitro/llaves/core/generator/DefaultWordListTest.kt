/*
 * Passphrases from the bundled default word list (job 22).
 */
package com.obvitro.llaves.core.generator

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DefaultWordListTest {

    @Test
    fun `a passphrase draws its words from the bundled EFF list`() {
        val words = DefaultWordList.words
        // The dice indexes are stripped, and the strength formula counts on 7776 words.
        assertEquals(7776, words.size)
        assertEquals("abacus", words.first())
        val drawn = PasswordGenerator.generatePassphrase(PassphraseSpec(words = 6, separator = " ")).split(" ")
        assertEquals(6, drawn.size)
        assertTrue(drawn.all { it in words }, drawn.toString())
    }
}
