/*
 * Produces time-based one-time passwords. fromEntry reads a secret with its digits, period and
 * algorithm from an entry's fields or from an otpauth URI, and every path passes through config,
 * which enforces the accepted ranges. code turns the resulting TotpConfig into the current code by
 * HMAC over the period counter with dynamic truncation, and secondsRemaining gives the time left
 * in that period. otpAuthUri goes the other way and writes a config back out as a URI.
 */
package com.obvitro.llaves.core.otp

import com.obvitro.llaves.core.crypto.hmacSha1
import com.obvitro.llaves.core.crypto.hmacSha256
import com.obvitro.llaves.core.crypto.hmacSha512
import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.util.percentDecodeOrNull

object Totp {

    /**
     * Builds a [TotpConfig] from an [Entry], trying in order of precedence:
     * 1. the "otp" field, an `otpauth://` URI;
     * 2. the TimeOtp-* fields;
     * 3. the TOTP Seed / TOTP Settings fields.
     *
     * Null when no parseable, supported TOTP secret is found (e.g. Steam Guard, or anything
     * with a missing/undecodable secret).
     */
    fun fromEntry(entry: Entry): TotpConfig? {
        // A URI that fails to parse falls through to the next source rather than ending the
        // search.
        entry.field("otp")?.let { otpField ->
            parseOtpAuthUri(otpField)?.let { return it }
        }

        // Once this field exists its result is final, even null; TOTP Seed is then never
        // consulted.
        entry.field("TimeOtp-Secret-Base32")?.let { secret ->
            return config(
                secret = Base32.decodeOrNull(secret),
                digits = entry.field("TimeOtp-Length")?.trim()?.toIntOrNull() ?: 6,
                period = entry.field("TimeOtp-Period")?.trim()?.toIntOrNull() ?: 30,
                algorithm = parseAlgorithm(entry.field("TimeOtp-Algorithm")),
            )
        }

        entry.field("TOTP Seed")?.let { seed ->
            val settings = entry.field("TOTP Settings")?.split(';')
            // return@let only leaves the block, so this case reaches the final return null.
            if (settings?.getOrNull(1)?.trim()?.equals("S", ignoreCase = true) == true) {
                // Steam Guard ("S" in the second settings slot) is not standard TOTP; skip it
                // rather than render a wrong code.
                return@let
            }
            // Slot 0 is the period and slot 1 the digits, so "30;6" gives period 30 and 6 digits.
            return config(
                secret = Base32.decodeOrNull(seed),
                digits = settings?.getOrNull(1)?.trim()?.toIntOrNull() ?: 6,
                period = settings?.getOrNull(0)?.trim()?.toIntOrNull() ?: 30,
                algorithm = TotpAlgorithm.SHA1,
            )
        }
        return null
    }

    private fun config(
        secret: ByteArray?,
        digits: Int,
        period: Int,
        algorithm: TotpAlgorithm,
    ): TotpConfig? {
        if (secret == null) return null
        // Digits outside 6..10 or a non-positive period reject the whole config.
        if (period <= 0 || digits !in 6..10) return null
        return TotpConfig(secret, digits, period, algorithm)
    }

    /**
     * Builds an `otpauth://` URI for [config], embedding [title] and [username] in the label
     * so the QR is self-describing in scanner apps.
     */
    fun otpAuthUri(
        config: TotpConfig,
        title: String,
        username: String,
    ): String {
        // Empty title or username fall back to fixed text; the same encoded label is reused as the
        // issuer.
        val label = title.ifEmpty { "KeePassXC" }.percentEncode()
        val user = username.ifEmpty { "none" }.percentEncode()
        val base = "otpauth://totp/$label:$user?" +
            "secret=${Base32.encode(config.secret).percentEncode()}" +
            "&period=${config.period}" +
            "&digits=${config.digits}" +
            "&issuer=$label"
        // SHA1 is left out of the URI because it is the default when parsing.
        if (config.algorithm == TotpAlgorithm.SHA1) return base
        return "$base&algorithm=${config.algorithm.name}"
    }

    private fun String.percentEncode(): String {
        val out = StringBuilder()
        // Escapes UTF-8 bytes, so "é" becomes "%C3%A9".
        for (b in encodeToByteArray()) {
            val byte = b.toInt() and 0xFF
            val ch = byte.toChar()
            if (ch.isUnreserved()) {
                out.append(ch)
            } else {
                out.append('%')
                out.append("0123456789ABCDEF"[byte ushr 4 and 0x0F])
                out.append("0123456789ABCDEF"[byte and 0x0F])
            }
        }
        return out.toString()
    }

    private fun Char.isUnreserved(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this in "-._~"

    /** Computes the current TOTP code for [config] at [unixSeconds] (seconds since the Unix epoch). */
    fun code(config: TotpConfig, unixSeconds: Long): String {
        // Coercion keeps code from dividing by zero or overflowing pow10 even for a config not
        // built by config.
        val period = config.period.coerceAtLeast(1)
        val digits = config.digits.coerceIn(1, 10)
        // Whole periods since the epoch: 59 s with period 30 gives counter 1.
        val counter = unixSeconds / period
        // The counter is written as 8 big-endian bytes.
        val counterBytes = ByteArray(8) { i -> (counter ushr (8 * (7 - i))).toByte() }
        val hmac = when (config.algorithm) {
            TotpAlgorithm.SHA1 -> hmacSha1(config.secret, counterBytes)
            TotpAlgorithm.SHA256 -> hmacSha256(config.secret, counterBytes)
            TotpAlgorithm.SHA512 -> hmacSha512(config.secret, counterBytes)
        }
        // Dynamic truncation.
        val offset = hmac[hmac.size - 1].toInt() and 0x0F
        // Masking the top bit keeps the 31-bit value non-negative.
        val binary =
            ((hmac[offset].toInt() and 0x7F) shl 24) or
                ((hmac[offset + 1].toInt() and 0xFF) shl 16) or
                ((hmac[offset + 2].toInt() and 0xFF) shl 8) or
                (hmac[offset + 3].toInt() and 0xFF)
        // With 6 digits, 1234567890 becomes 567890; a result of 42 pads to "000042".
        val otp = (binary % pow10(digits)).toString()
        return otp.padStart(digits, '0')
    }

    fun secondsRemaining(config: TotpConfig, unixSeconds: Long): Int {
        val period = config.period.coerceAtLeast(1)
        // mod stays non-negative even before the epoch; at 59 s with period 30 this gives 1, and
        // at 60 s a full 30.
        return (period - (unixSeconds.mod(period.toLong()))).toInt()
    }

    private fun parseOtpAuthUri(uri: String): TotpConfig? {
        val trimmed = uri.trim()
        if (!trimmed.startsWith("otpauth://totp/", ignoreCase = true)) return null
        // A URI without '?' yields an empty query, hence no secret and null.
        val query = trimmed.substringAfter('?', "").substringBefore('#')
        val params = HashMap<String, String>()
        for (pair in query.split('&')) {
            val eq = pair.indexOf('=')
            // Pairs without '=' or with an empty key are skipped; keys are lowercased so "Secret"
            // matches, and a later duplicate overwrites an earlier one.
            if (eq <= 0) continue
            val key = pair.substring(0, eq).lowercase()
            // One malformed escape rejects the whole URI.
            val value = pair.substring(eq + 1).percentDecodeOrNull() ?: return null
            params[key] = value
        }
        // Steam Guard (encoder=steam) is not standard TOTP; skip rather than render a wrong code.
        val encoder = params["encoder"]
        if (encoder != null && encoder.equals("steam", ignoreCase = true)) return null
        // A missing secret returns null from parseOtpAuthUri itself.
        return config(
            secret = Base32.decodeOrNull(params["secret"] ?: return null),
            digits = params["digits"]?.trim()?.toIntOrNull() ?: 6,
            period = params["period"]?.trim()?.toIntOrNull() ?: 30,
            algorithm = parseAlgorithm(params["algorithm"]),
        )
    }

    private fun parseAlgorithm(name: String?): TotpAlgorithm =
        when (name?.uppercase()?.trim()?.removePrefix("HMAC-")?.replace("-", "")) {
            "SHA256" -> TotpAlgorithm.SHA256
            "SHA512" -> TotpAlgorithm.SHA512
            else -> TotpAlgorithm.SHA1
        }

    private fun pow10(n: Int): Long {
        var result = 1L
        repeat(n) { result *= 10 }
        return result
    }
}
