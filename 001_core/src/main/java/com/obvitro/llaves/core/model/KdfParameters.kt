/*
 * Models the key derivation as one of two cases, Argon2 with its cost fields or AES-KDF with a
 * round count. It also checks those values against fixed bounds, reporting only the first one that
 * fails.
 */
package com.obvitro.llaves.core.model

import com.obvitro.llaves.core.crypto.Argon2Variant

/**
 * A database's key-derivation function and its parameters.
 */
sealed interface KdfParameters {
    /** Argon2 with its cost parameters. */
    data class Argon2(
        val variant: Argon2Variant,
        /** In KiB. */
        val memoryKiB: Int,
        val iterations: Int,
        val parallelism: Int,
        /** The Argon2 version number. */
        val version: Int,
    ) : KdfParameters

    /** AES-KDF at the given round count. */
    data class AesKdf(val rounds: Long) : KdfParameters

    /**
     * The version field is never checked here. Int fields are widened to Long before each range
     * test.
     */
    companion object Limits {
        // Upper bounds on accepted KDF parameters.
        const val MAX_AES_KDF_ROUNDS: Long = Int.MAX_VALUE.toLong()
        /**
         * 4 × 1024 × 1024 KiB is 4 GiB of Argon2 memory.
         */
        const val MAX_ARGON2_MEMORY_KIB: Long = 4L * 1024 * 1024
        const val MAX_ARGON2_ITERATIONS: Long = 1_000_000
        const val MAX_ARGON2_PARALLELISM: Long = 1_024

        /**
         * Describes the first parameter out of range, or null when all are within the limits.
         */
        fun problem(kdf: KdfParameters): String? =
            when (kdf) {
                // Each lane needs at least 8 KiB of memory.
                is Argon2 ->
                    when {
                        kdf.memoryKiB.toLong() !in 8..MAX_ARGON2_MEMORY_KIB -> "Argon2 memory of ${kdf.memoryKiB} KiB"
                        kdf.iterations.toLong() !in 1..MAX_ARGON2_ITERATIONS -> "Argon2 iterations ${kdf.iterations}"
                        kdf.parallelism.toLong() !in 1..MAX_ARGON2_PARALLELISM ->
                            "Argon2 parallelism ${kdf.parallelism}"
                        // This check is reached only once parallelism is within 1..1,024, and the
                        // product is computed as Long. For example, 4 lanes need at least 32 KiB,
                        // so 16 KiB is reported here.
                        kdf.memoryKiB < 8L * kdf.parallelism ->
                            "Argon2 memory below 8 KiB per lane"
                        else -> null
                    }
                is AesKdf ->
                    if (kdf.rounds !in 1..MAX_AES_KDF_ROUNDS) "AES-KDF rounds ${kdf.rounds}" else null
            }
    }
}
