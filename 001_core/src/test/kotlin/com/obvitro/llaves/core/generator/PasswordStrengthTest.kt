/*
 * Strength estimation (job 23) against the zxcvbn library's own figures, then one password per
 * kind of pattern the engine matches, each read back through analyze.
 */
package com.obvitro.llaves.core.generator

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

class PasswordStrengthTest {

    /** Each part as "KIND text bits", a + after the kind marking a repeated pattern. */
    private fun parts(password: String): List<String> = PasswordStrength.analyze(password).parts.map {
        "${it.kind}${if (it.repeated) "+" else ""} ${it.text} " + "%.2f".format(Locale.ROOT, it.entropyBits)
    }

    @Test
    fun `entropy matches the library's test cases`() {
        // Lines of the library's testcases.txt.
        val cases = mapOf(
            "zxcvbn" to 5.83, "qwER43@!" to 26.44, "Tr0ub4dour&3" to 30.87,
            "correcthorsebatterystaple" to 47.98, "neverforget13/3/1997" to 34.86, "R0\$38uD99" to 17.41,
        )
        for ((password, bits) in cases) assertEquals(bits, PasswordStrength.entropyBits(password), 0.005, password)
        assertEquals(PasswordStrength.Quality.POOR, PasswordStrength.estimate("Tr0ub4dour&3").quality)
    }

    @Test
    fun `analyze reports each kind of pattern`() {
        assertEquals(listOf("DICT_LEET Tr0ub4dour 16.73", "BRUTEFORCE &3 13.14"), parts("Tr0ub4dour&3"))
        // A Dvorak walk with shifted keys.
        assertEquals(listOf("SPATIAL AOEUIDHG&*()LS_ 33.25"), parts("AOEUIDHG&*()LS_"))
        assertEquals(listOf("DICTIONARY my 3.81", "DATE 19/07/1985 17.77"), parts("my19/07/1985"))
        assertEquals(listOf("SEQUENCE abcdefg 3.81"), parts("abcdefg"))
        assertEquals(listOf("REPEATED zzzzzz 7.29"), parts("zzzzzz"))
        assertEquals(listOf("BRUTEFORCE+ qxno6qxno6 26.85"), parts("qxno6qxno6"))
    }

    @Test
    fun `bytes past the first 100 come back as one long-password part`() {
        val tail = PasswordStrength.analyze("a".repeat(100) + "xyz").parts.last()
        assertEquals(PasswordStrength.PartKind.LONG_PASSWORD, tail.kind)
        assertEquals(3, tail.byteLength)
        assertEquals("xyz", tail.text)
    }
}
