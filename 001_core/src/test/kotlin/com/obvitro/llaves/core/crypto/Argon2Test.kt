/*
 * Checks that every Argon2 path yields the same bytes: argon2 against the BouncyCastle
 * implementation, and NativeArgon2 against both when the system library loads. It also checks the
 * RFC 9106 vectors, the order in which a platform hook is tried, and how KdfBenchmark fits an
 * iteration count to timings supplied by a lambda.
 */
package com.obvitro.llaves.core.crypto

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class Argon2Test {
    private val pw = "password".encodeToByteArray()
    private val salt = "somesalt-16bytes".encodeToByteArray()
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun nativeAndBouncyCastleGiveTheSameBytes() {
        // If the system library is installed on this host, native hashing must be available.
        if (File("/usr/lib/x86_64-linux-gnu/libargon2.so.1").exists()) assertTrue(NativeArgon2.available)
        for (variant in Argon2Variant.entries) for (version in listOf(0x13, 0x10)) {
            // A small cost (64 KiB, two passes, two lanes) keeps the loop fast over all variants
            // and both versions.
            val params = Argon2Params(variant, memoryKiB = 64, iterations = 2, parallelism = 2, version = version)
            val bc = bouncyCastleArgon2(pw, salt, params, 32)
            assertContentEquals(bc, argon2(pw, salt, params, 32))
            val native = NativeArgon2.hash(pw, salt, params, 32)
            if (NativeArgon2.available) assertContentEquals(bc, native) else assertNull(native)
        }
        // libargon2 refuses too little memory: null, so argon2 falls back.
        assertNull(NativeArgon2.hash(pw, salt, Argon2Params(Argon2Variant.ID, 1, 1, 1), 32))
    }

    @Test
    fun rfc9106VectorsWithSecretAndAssociatedDataAndThePlatformHook() {
        val expected = mapOf(
            Argon2Variant.D to "512b391b6f1162975371d30919734294f868e3be3984f3c1a13a4db9fabe4acb",
            Argon2Variant.I to "c814d9d1dc7f37aa13f0d77f2494bda1c8de6b016dd388d29952a4c4672b6ce8",
            Argon2Variant.ID to "0d640df58d78766c08c037a34a8b53c9d01ef0452d75b65eb52520e96b01e659",
        )
        for ((variant, tag) in expected) {
            val params = Argon2Params(variant, 32, 3, 4, secret = ByteArray(8) { 3 }, associatedData = ByteArray(12) { 4 })
            // Native hashing is expected to return null for these parameters, so argon2 must reach
            // each vector without it.
            assertNull(NativeArgon2.hash(ByteArray(32) { 1 }, ByteArray(16) { 2 }, params, 32))
            assertContentEquals(hex(tag), argon2(ByteArray(32) { 1 }, ByteArray(16) { 2 }, params, 32))
        }
        val params = Argon2Params(Argon2Variant.ID, 16, 1, 1)
        try {
            // A hook that returns null falls through to the BouncyCastle result.
            Argon2Backends.platform = Argon2Backend { _, _, _, _ -> null }
            assertContentEquals(bouncyCastleArgon2(pw, salt, params, 16), argon2(pw, salt, params, 16))
            // A non-null hook result is returned as is, even when it is wrong.
            Argon2Backends.platform = Argon2Backend { _, _, _, n -> ByteArray(n) { 7 } }
            assertContentEquals(ByteArray(16) { 7 }, argon2(pw, salt, params, 16))
        } finally {
            // Resetting the global hook keeps it from leaking into other tests.
            Argon2Backends.platform = null
        }
    }

    @Test
    fun kdfBenchmarkFitsIterationsToTheTarget() {
        val calls = mutableListOf<Int>()
        // The lambda gets an iteration count and returns its cost. Only counts 1 and 2 are timed
        // before the result is fitted.
        assertEquals(11, KdfBenchmark.argon2Iterations(Argon2Variant.ID, 64, 1, max = 100) { calls += it; it * 150L })
        assertEquals(listOf(1, 2), calls)
        // The max argument caps the fitted count.
        assertEquals(8, KdfBenchmark.argon2Iterations(Argon2Variant.ID, 64, 1, max = 8) { it * 150L })
        assertEquals(26, KdfBenchmark.argon2Iterations(Argon2Variant.ID, 64, 1, max = 100) { it * 40L })
        assertEquals(1001, KdfBenchmark.argon2Iterations(Argon2Variant.ID, 64, 1, max = 5000) { 0L })
        assertEquals(12, KdfBenchmark.argon2IterationsFor(500, Argon2Variant.D, 64, 1, max = 100) { it * 40L })
        // A single iteration slower than the target still gives 1.
        assertEquals(1, KdfBenchmark.argon2IterationsFor(500, Argon2Variant.D, 64, 1, max = 100) { it * 1000L })
        assertEquals(50, KdfBenchmark.argon2IterationsFor(500, Argon2Variant.D, 64, 1, max = 50) { 0L })
        // Real hashing is timed here, so only a range can be asserted.
        assertTrue(KdfBenchmark.argon2Iterations(Argon2Variant.ID, 8, 1, max = 40) in 11..40)
    }
}
