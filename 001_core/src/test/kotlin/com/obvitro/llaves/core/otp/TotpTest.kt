/*
 * Checks that Totp builds one config from each way an entry can hold a TOTP secret: a single
 * otpauth URI field, the TOTP Seed and TOTP Settings pair, or the TimeOtp fields. Each config must
 * give the published RFC 6238 eight-digit codes. The tests also pin which field wins when several
 * are present and which inputs make fromEntry return null. They check the URI otpAuthUri writes
 * and that fromEntry reads it back, and Base32 handling of padding, case, spaces and dashes.
 */
package com.obvitro.llaves.core.otp

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryField
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TotpTest {
    private val seed1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
    private val seed256 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA===="
    private val seed512 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" +
        "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA="

    private fun entry(vararg f: Pair<String, String>) = Entry("e", 0, f.map { EntryField(it.first, it.second, true) })
    /**
     * The !! makes a test fail outright when fromEntry finds no config; t is the Unix time in
     * seconds.
     */
    private fun code(e: Entry, t: Long) = Totp.code(Totp.fromEntry(e)!!, t)

    @Test
    fun rfc6238CodesFromEachEntryForm() {
        // "30;8" sets a 30-second period and 8 digits; no algorithm is given, so it falls to SHA1,
        // as the default check below shows.
        val sha1 = entry("TOTP Seed" to seed1, "TOTP Settings" to "30;8")
        val sha256 = entry("otp" to "otpauth://totp/ACME:bob?secret=$seed256&algorithm=SHA256&digits=8&period=30")
        val sha512 = entry(
            "TimeOtp-Secret-Base32" to seed512, "TimeOtp-Length" to "8",
            "TimeOtp-Period" to "30", "TimeOtp-Algorithm" to "HMAC-SHA-512",
        )
        // Each list holds the codes for the SHA1, SHA256 and SHA512 entries in that order;
        // 20000000000 is beyond Int, so times are passed as Long.
        val vectors = mapOf(
            59L to listOf("94287082", "46119246", "90693936"),
            1111111109L to listOf("07081804", "68084774", "25091201"),
            1111111111L to listOf("14050471", "67062674", "99943326"),
            1234567890L to listOf("89005924", "91819424", "93441116"),
            2000000000L to listOf("69279037", "90698825", "38618901"),
            20000000000L to listOf("65353130", "77737706", "47863826"),
        )
        for ((t, codes) in vectors) assertEquals(codes, listOf(code(sha1, t), code(sha256, t), code(sha512, t)), "T=$t")
        // Scheme, type and the secret's name match in any case, and a lowercase secret decodes.
        // With no digits or period the six-digit default gives the last six of the SHA1 code at
        // T=59: 94287082 → 287082.
        assertEquals("287082", code(entry("otp" to "otpauth://TOTP/x?Secret=${seed1.lowercase()}"), 59))
        val cfg = Totp.fromEntry(sha256)!!
        // At 59 one second is left in the 30-second step, and at 60 a new step starts with all 30.
        // At -1 the remainder is taken as non-negative, so the answer is 1 rather than 31 or 0.
        assertEquals(listOf(1, 30, 1), listOf(59L, 60L, -1L).map { Totp.secondsRemaining(cfg, it) })
    }

    @Test
    fun entrySettingsPrecedenceAndRejections() {
        // A bad otp URI falls through; once TimeOtp-Secret-Base32 exists its result is final.
        val fallThrough = entry("otp" to "garbage", "TimeOtp-Secret-Base32" to seed1)
        // The unparseable otp field is skipped, and the TimeOtp secret equals seed1, so the code
        // matches the SHA1 six-digit code at T=59.
        assertEquals("287082", code(fallThrough, 59))
        // The unreadable TimeOtp secret yields null even though a valid TOTP Seed is present, so
        // nothing falls back past that field.
        assertNull(Totp.fromEntry(entry("TimeOtp-Secret-Base32" to "!!", "TOTP Seed" to seed1)))
        assertEquals(TotpAlgorithm.SHA1, Totp.fromEntry(entry("TOTP Seed" to seed1))!!.algorithm)
        // Refused: a non-numeric digits setting, the steam encoder, a bad percent escape, an hotp
        // URI, a URI without a secret, 5 digits, a period of 0, and an entry with no OTP field.
        for (bad in listOf(
            entry("TOTP Seed" to seed1, "TOTP Settings" to "30;S"),
            entry("otp" to "otpauth://totp/x?secret=$seed1&encoder=steam"),
            entry("otp" to "otpauth://totp/x?secret=$seed1&issuer=%zz"),
            entry("otp" to "otpauth://hotp/x?secret=$seed1"),
            entry("otp" to "otpauth://totp/x?issuer=a"),
            entry("TOTP Seed" to seed1, "TOTP Settings" to "30;5"),
            entry("TOTP Seed" to seed1, "TOTP Settings" to "0;6"),
            entry("Title" to "plain"),
        )) assertNull(Totp.fromEntry(bad), bad.fields.toString())
    }

    @Test
    fun otpAuthUriRoundTrips() {
        val cfg = TotpConfig(Base32.decode(seed256), digits = 8, period = 60, algorithm = TotpAlgorithm.SHA256)
        val uri = Totp.otpAuthUri(cfg, "My Bank", "bob@x")
        // Spaces become %20 and @ becomes %40, and the secret loses its Base32 padding. The query
        // order is secret, period, digits, issuer, algorithm.
        assertEquals("otpauth://totp/My%20Bank:bob%40x?secret=${seed256.trimEnd('=')}&period=60&digits=8&issuer=My%20Bank&algorithm=SHA256", uri)
        // Reading the URI back keeps digits, period and algorithm, so both configs yield the same
        // code.
        val back = Totp.fromEntry(entry("otp" to uri))!!
        assertEquals(listOf(8, 60), listOf(back.digits, back.period))
        assertEquals(Totp.code(cfg, 1234567890), Totp.code(back, 1234567890))
        // An empty account name is written as "none", and the SHA1 default adds no algorithm
        // parameter.
        assertEquals("otpauth://totp/T:none?secret=$seed1&period=30&digits=6&issuer=T", Totp.otpAuthUri(TotpConfig(Base32.decode(seed1)), "T", ""))
    }

    @Test
    fun base32() {
        // Encoding writes no padding: 1 byte gives 2 characters, 2 bytes give 4 and 6 bytes give
        // 10.
        assertEquals(listOf("", "MY", "MZXQ", "MZXW6YTBOI"), listOf("", "f", "fo", "foobar").map { Base32.encode(it.encodeToByteArray()) })
        // Decoding ignores case, spaces, dashes and trailing padding.
        assertContentEquals("foobar".encodeToByteArray(), Base32.decode("mzxw 6ytb-oi======"))
        assertContentEquals("f".encodeToByteArray(), Base32.decode("MY"))
        // '1' is outside the Base32 alphabet, and input of nothing but padding is refused too;
        // decodeOrNull returns null for both.
        assertNull(Base32.decodeOrNull("MZ1"))
        assertNull(Base32.decodeOrNull("===="))
    }
}
