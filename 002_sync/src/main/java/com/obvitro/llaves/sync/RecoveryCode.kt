/*
 * Generates, canonicalizes and stretches recovery codes. generate encodes fresh random bytes five
 * bits per character, then formats them for display. derive stretches a code only after normalize
 * has folded it to its canonical 32-character form, and splits a single Argon2 output into the
 * Keys pair. Byte arrays used along the way are zeroed once they are consumed.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.crypto.argon2
import com.obvitro.llaves.core.crypto.secureRandomBytes
import com.obvitro.llaves.core.crypto.sha256

/**
 * A recovery code is a second way in: 20 random bytes shown as 32 characters from
 * Crockford base32 (no I, L, O, U), grouped in fours.
 *
 * It stretches under the same Argon2 parameters as the account password, salted per
 * handle. One derivation yields two halves: the first 32 bytes become the auth secret,
 * the second the wrapping key.
 */
object RecoveryCode {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val LENGTH = 32

    fun generate(): String {
        val bytes = secureRandomBytes(20)
        val bits = StringBuilder()
        var buffer = 0
        var count = 0
        for (b in bytes) {
            // Each byte adds 8 bits, and each character takes the top 5 unconsumed bits, so 20
            // bytes give exactly 160 bits, or 32 characters with none left over; a first byte 0xFF
            // yields index 31, 'Z', and leaves 3 bits.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            count += 8
            while (count >= 5) {
                bits.append(ALPHABET[(buffer shr (count - 5)) and 31])
                count -= 5
            }
        }
        bytes.fill(0)
        return format(bits.toString())
    }

    /**
     * Accepts what a human retypes: any case, any grouping, and the usual confusions
     * (I or L for 1, O for 0). Null if it isn't a well-formed code.
     */
    fun normalize(typed: String): String? {
        val folded = typed.uppercase()
            .filterNot { it.isWhitespace() || it == '-' }
            .map {
                when (it) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> it
                }
            }
            .joinToString("")
        // U, stray symbols and a wrong length are rejected; a 39-character dashed code folds to
        // 32.
        return if (folded.length == LENGTH && folded.all { it in ALPHABET }) folded else null
    }

    /**
     * Splits into eight groups of four joined by dashes, 39 characters in all.
     */
    fun format(normalized: String): String = normalized.chunked(4).joinToString("-")

    /** `authSecret` goes to the relay as the account password; `wrappingKey` never leaves. */
    fun derive(handle: String, code: String) = normalize(code)?.let { folded ->
        val salt = sha256(("llaves/recovery/v1:" + AccountKeys.normalizeHandle(handle)).encodeToByteArray())
        val input = folded.encodeToByteArray()
        val out = argon2(input, salt, AccountKeys.PARAMS, 64)
        try {
            // The hex form is 64 lowercase characters, and both halves are copies, so zeroing out
            // afterwards leaves Keys intact.
            Keys(
                authSecret = out.copyOfRange(0, 32).joinToString("") { b -> "%02x".format(b) },
                wrappingKey = out.copyOfRange(32, 64),
            )
        } finally {
            input.fill(0)
            out.fill(0)
        }
    }

    class Keys(
        val authSecret: String,
        internal val wrappingKey: ByteArray,
    ) {
        fun wipe() = wrappingKey.fill(0)
    }
}
