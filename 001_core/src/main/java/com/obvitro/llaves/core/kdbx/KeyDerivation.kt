/*
 * Expands the master seed and transformed key into the payload cipher key and an HMAC base key,
 * then derives one HMAC key per block index on demand. wipe zeroes both held keys; after that, the
 * keys it derives are no longer meaningful.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.crypto.sha512

/**
 * Per-file keys derived from the master seed and transformed key (KDBX4).
 *
 * `cipherKey` decrypts the payload; `hmacBaseKey` keys the per-block and
 * header HMACs. Intermediate buffers are wiped.
 */
internal class KeyDerivation(masterSeed: ByteArray, transformedKey: ByteArray) {
    val cipherKey: ByteArray
    private val hmacBaseKey: ByteArray

    init {
        // mk extends ms with 0x01, so ms is built first and both are wiped only after hashing. The
        // caller's input arrays are left untouched.
        val ms = masterSeed + transformedKey
        val mk = ms + byteArrayOf(0x01)
        cipherKey = sha256(ms)
        hmacBaseKey = sha512(mk)
        ms.fill(0)
        mk.fill(0)
    }

    /** HMAC key for the header: the block key at index -1. */
    val headerHmacKey: ByteArray
        get() = blockHmacKey(-1L)

    /** HMAC key for payload block [index]: SHA-512(uint64LE(index) || hmacBaseKey). */
    fun blockHmacKey(index: Long): ByteArray {
        val input = littleEndian64(index) + hmacBaseKey
        try {
            return sha512(input)
        } finally {
            input.fill(0)
        }
    }

    fun wipe() {
        cipherKey.fill(0)
        hmacBaseKey.fill(0)
    }
}
