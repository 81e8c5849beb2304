/*
 * Builds the cipher for KDBX protected values from the inner-stream id and key. Each algorithm
 * first hashes the raw stream key and then takes cipher key and nonce from the digest; any other
 * id raises a parse error.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.StreamCipher
import com.obvitro.llaves.core.crypto.chaCha20Stream
import com.obvitro.llaves.core.crypto.salsa20Stream
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.crypto.sha512

// KDBX inner-stream (protected-value) cipher construction.

/** Inner-stream algorithm IDs. */
private const val STREAM_SALSA20 = 2
private const val STREAM_CHACHA20 = 3

/** Fixed Salsa20 nonce (not derived from the stream key). */
private val SALSA20_IV = byteArrayOf(0xE8.toByte(), 0x30, 0x09, 0x4B, 0x97.toByte(), 0x20, 0x5D, 0x2A)

/** Build the inner-stream cipher for [streamId] keyed by [streamKey]. */
fun innerStream(streamId: Int, streamKey: ByteArray): StreamCipher = when (streamId) {
    STREAM_SALSA20 -> salsa20Stream(sha256(streamKey), SALSA20_IV)
    STREAM_CHACHA20 -> {
        val h = sha512(streamKey)
        // Of the 64-byte SHA-512 digest, bytes 0–31 become the key and bytes 32–43 the 12-byte
        // nonce; the last 20 bytes are unused.
        chaCha20Stream(h.copyOfRange(0, 32), h.copyOfRange(32, 44))
    }
    else -> throw KdbxParseException(KdbxError.Unsupported("inner random stream id $streamId"))
}
