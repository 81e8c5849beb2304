/*
 * Bundles the three settings a save writes (cipher, whether to compress, and key-derivation
 * parameters) into one immutable value, with a shared default.
 */
package com.obvitro.llaves.core.model

import com.obvitro.llaves.core.crypto.Argon2Variant

/**
 * The on-disk format choices a save applies: cipher, compression and key-derivation parameters.
 */
data class KdbxFormat(val cipher: KdbxCipher, val compressed: Boolean, val kdf: KdfParameters) {
    /**
     * The default's Argon2 costs pass KdfParameters.problem: 64 × 1024 = 65,536 KiB lies within
     * 8..4,194,304 and is above 8 KiB × 2 lanes = 16.
     */
    companion object {
        /** The default format. */
        val DEFAULT =
            KdbxFormat(
                KdbxCipher.AES256_CBC,
                compressed = true,
                KdfParameters.Argon2(
                    Argon2Variant.D,
                    memoryKiB = 64 * 1024,
                    iterations = 10,
                    parallelism = 2,
                    version = 0x13,
                ),
            )
    }
}
