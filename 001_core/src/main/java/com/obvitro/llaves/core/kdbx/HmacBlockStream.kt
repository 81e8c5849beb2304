/*
 * Reads the authenticated block stream of a KDBX4 payload and returns the joined data of every
 * block. Each block is checked with HMAC-SHA256 under a key derived for its index, starting at 0.
 * The per-block key is wiped after use. Any mismatch aborts the whole read with a parse error.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.constantTimeEquals
import com.obvitro.llaves.core.crypto.hmacSha256

/**
 * KDBX4 HMAC block stream reader.
 *
 * Block layout: `[hmac-sha256: 32][blockSize: i32][data: blockSize]`. The HMAC input is
 * `blockIndex(u64 LE) ‖ blockSize(u32 LE) ‖ data`, keyed with the per-block key from
 * [KeyDerivation.blockHmacKey]. The stream ends at the first block whose `blockSize` is 0.
 */
internal object HmacBlockStream {

    fun readAll(reader: BinaryReader, keys: KeyDerivation): ByteArray {
        val chunks = ArrayList<ByteArray>()
        var index = 0L
        while (true) {
            val hmac = reader.bytes(32)
            val size = reader.i32()
            val data = reader.bytes(size)

            // Block 0 with 16 data bytes signs eight zero bytes, then 16 as four little-endian
            // bytes, then the data.
            val message = littleEndian64(index) + littleEndian32(size) + data
            val key = keys.blockHmacKey(index)
            val valid = try {
                constantTimeEquals(hmacSha256(key, message), hmac)
            } finally {
                // The derived key is zeroed even if hashing throws.
                key.fill(0)
            }
            // The check comes before the size-zero test, so the terminating empty block is
            // authenticated as well.
            if (!valid) throw KdbxParseException(KdbxError.Malformed("HMAC mismatch in data block $index (corrupt file)"))

            if (size == 0) break
            chunks.add(data)
            index++
        }
        return concat(chunks)
    }

    /**
     * Sizes everything first so that the output is allocated once and each chunk is copied in
     * order.
     */
    internal fun concat(chunks: List<ByteArray>): ByteArray {
        var total = 0
        for (c in chunks) total += c.size
        val out = ByteArray(total)
        var pos = 0
        for (c in chunks) {
            c.copyInto(out, pos)
            pos += c.size
        }
        return out
    }
}
