/*
 * Scores password strength by passing text to the Zxcvbn engine and sorting the resulting bit
 * counts into four buckets that a passphrase formula also uses. Both estimate and
 * passphraseEstimate send their bits through quality, so changing its thresholds changes the
 * ratings from both. analyze works on UTF-8 bytes: the engine reports each match as a byte offset
 * and length, and the code turns these back into substrings and splits each type code into a kind
 * and a repeat flag. The object holds no mutable state.
 */
package com.obvitro.llaves.core.generator

import com.obvitro.llaves.core.generator.zxcvbn.Zxcvbn
import kotlin.math.ln
import kotlin.math.min

/**
 * Password-strength scoring backed by the zxcvbn port in
 * [com.obvitro.llaves.core.generator.zxcvbn.Zxcvbn]. Two main entry points:
 *
 * - [estimate]: an entropy estimate plus a coarse [Quality] bucket.
 * - [analyze]: the entropy estimate plus the per-pattern parts the engine matched.
 */
object PasswordStrength {

    /**
     * Approximate entropy bits. Higher is stronger. The display bins are
     * poor (<40), weak (40–75), good (75–100), excellent (≥100).
     */
    fun estimate(password: CharSequence): Estimate {
        val bits = entropyBits(password)
        return Estimate(entropyBits = bits, quality = quality(bits))
    }

    /** Entropy in bits, unbounded above. */
    fun entropyBits(password: CharSequence): Double = Zxcvbn.passwordHealthEntropy(password)

    /**
     * Full analysis: the estimated [Analysis.entropyBits] and a breakdown of the engine's pattern
     * matches, each with its own bit cost and a [Part.repeated] flag marking a reused pattern.
     */
    fun analyze(password: String): Analysis {
        // Match offsets from the engine are byte indices into this UTF-8 array, so slicing must
        // use the same array; in "ñ1" the ñ takes two bytes, so a character index would be off by
        // one.
        val bytes = password.encodeToByteArray()
        val (bits, matches) = Zxcvbn.match(bytes)
        val parts = matches.map { m ->
            val code = m.type and 0x1F
            // For example, type 0x22 masks to 2, which gives DICTIONARY with repeated set; codes
            // with no label, such as 10, fall through to UNKNOWN.
            val kind = PartKind.entries.firstOrNull { it.code == code && it != PartKind.UNKNOWN }
                ?: PartKind.UNKNOWN
            // A zero-length match yields empty text without slicing the array.
            val text = if (m.length > 0) bytes.decodeToString(m.begin, m.begin + m.length) else ""
            Part(
                kind = kind,
                repeated = (m.type and 0x20) != 0,
                code = m.type,
                byteLength = m.length,
                entropyBits = m.entropy,
                text = text,
            )
        }
        return Analysis(bits, parts)
    }

    /** Result carries the bit estimate and a coarse [Quality] bucket. */
    data class Estimate(val entropyBits: Double, val quality: Quality)

    /**
     * zxcvbn match kinds. [code] is compared against the low five bits of the engine's type code;
     * bit 5 (0x20) marks a repeated pattern and is not part of the kind.
     */
    enum class PartKind(val code: Int) {
        /**
         * Codes must stay unique, because the lookup in analyze takes the first entry whose code
         * matches.
         */
        BRUTEFORCE(1),
        DICTIONARY(2),
        DICT_LEET(3),
        USER_WORDS(4),
        USER_LEET(5),
        REPEATED(6),
        SEQUENCE(7),
        SPATIAL(8),
        DATE(9),
        LONG_PASSWORD(11),
        /** An engine code this app doesn't label. */
        UNKNOWN(0),
    }

    /**
     * One matched span. [repeated] is true when the engine flagged the pattern as reused.
     * [text] is the matched substring for display.
     */
    data class Part(
        val kind: PartKind,
        val repeated: Boolean,
        /** Raw engine type code (bit 5, 0x20, = repeat-used; low bits = pattern). */
        val code: Int,
        /** Byte length of the matched span. */
        val byteLength: Int,
        /** zxcvbn per-part entropy. */
        val entropyBits: Double,
        val text: String,
    )

    /**
     * Full breakdown. [entropyBits] is the overall estimate; [parts] are the individual matches.
     */
    data class Analysis(
        val entropyBits: Double,
        val parts: List<Part>,
    ) {
        /** Overall entropy minus the sum of the per-part entropies. */
        val multiWordExtraBits: Double
            get() = entropyBits - parts.sumOf { it.entropyBits }
    }

    /**
     * Entropy in bits for a multi-word passphrase of [wordCount] words drawn uniformly from a
     * [wordlistSize]-word list (each word = log2(wordlistSize)). Returns 0.0 for an empty or
     * degenerate input.
     */
    fun passphraseEntropyBits(wordCount: Int, wordlistSize: Int): Double {
        // A list of one word adds no choice, and a non-positive size would make the logarithm
        // meaningless, so both return 0.0.
        if (wordCount <= 0 || wordlistSize <= 1) return 0.0
        // For example, 6 words from a 7776-word list give 6 × log2(7776) ≈ 6 × 12.925 ≈ 77.5 bits,
        // which is GOOD.
        return wordCount * (ln(wordlistSize.toDouble()) / LN2)
    }

    /** [Estimate] for a multi-word passphrase, on the same quality buckets as [estimate]. */
    fun passphraseEstimate(wordCount: Int, wordlistSize: Int): Estimate {
        val bits = passphraseEntropyBits(wordCount, wordlistSize)
        return Estimate(entropyBits = bits, quality = quality(bits))
    }

    /**
     * Each lower bound is inclusive: exactly 40 bits is WEAK and exactly 100 is EXCELLENT.
     */
    fun quality(bits: Double): Quality = when {
        bits < 40 -> Quality.POOR
        bits < 75 -> Quality.WEAK
        bits < 100 -> Quality.GOOD
        else -> Quality.EXCELLENT
    }

    /** Convenience: 0..1 progress fraction toward 100 bits, capped. */
    fun fraction(bits: Double): Float = min(1.0, bits / 100.0).toFloat()

    /**
     * Converts natural logarithms to base 2 for passphraseEntropyBits.
     */
    private val LN2 = ln(2.0)

    enum class Quality { POOR, WEAK, GOOD, EXCELLENT }
}
