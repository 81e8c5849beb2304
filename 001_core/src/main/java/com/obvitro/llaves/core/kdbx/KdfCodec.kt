/*
 * Parses and re-encodes the KDF variant dictionary of a KDBX4 header, and runs the KDF it selects.
 * read checks the seed and every numeric field against fixed bounds. It returns typed
 * KdfParameters together with the seed; the caller later passes both, with the composite key, to
 * transform to get the 32-byte transformed key. write goes the other way: it checks the parameters
 * through KdfParameters.Limits and emits a dictionary that read accepts again. Nothing here keeps
 * state, and all file-related failures surface as KdbxParseException.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.Argon2Params
import com.obvitro.llaves.core.crypto.Argon2Variant
import com.obvitro.llaves.core.crypto.aesKdfTransform
import com.obvitro.llaves.core.crypto.argon2
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.model.KdfParameters
import com.obvitro.llaves.core.util.hexToBytes
import com.obvitro.llaves.core.util.toHex

/**
 * KDBX4 key-derivation-function configuration: the `$UUID`-tagged binary
 * dictionary that selects the KDF and its parameters.
 *
 * Argon2d, Argon2id and AES-KDF are read and written.
 *
 * All KDF settings here come from the file and cannot be trusted.
 * Out-of-bounds values are rejected as **Unsupported** *before* being
 * handed to Argon2, which would otherwise allocate them.
 */
internal object KdfCodec {

    // KDF UUIDs as lowercase hex. Argon2d = EF63…, Argon2id = 9E29…,
    // AES-KDF = C9D9….
    private const val ARGON2D_UUID = "ef636ddf8c29444b91f7a9a403e30a0c"
    private const val ARGON2ID_UUID = "9e298b1956db4773b23dfc3ec6f0a1e6"
    private const val AESKDF_UUID = "c9d9f39a628a4460bf740d08c18a4fea"

    // Variant-dictionary value-type tags.
    private const val TYPE_UINT32 = 0x04
    private const val TYPE_UINT64 = 0x05
    private const val TYPE_BYTES = 0x42

    /** Upper bounds accepted for KDF parameters read from a file. */
    const val MAX_ARGON2_MEMORY_KIB = 4L * 1024 * 1024 // 4 GiB
    const val MAX_ARGON2_ITERATIONS = 1_000_000L
    const val MAX_ARGON2_PARALLELISM = 1024L
    const val MAX_AES_KDF_ROUNDS = (1L shl 31) - 1

    /**
     * Returns the parameters paired with the S entry, which serves as the AES-KDF seed or the
     * Argon2 salt. S is required before the UUID is examined, so a dictionary lacking S reports
     * Malformed even when its KDF is unknown. A missing or unrecognised $UUID falls to the
     * Unsupported branch.
     */
    fun read(kdf: VariantDictionary): Pair<KdfParameters, ByteArray> {
        val uuid = kdf.bytes("\$UUID")?.toHex()
        val seed = kdf.bytes("S") ?: malformed("KDF salt/seed")
        return when (uuid) {
            AESKDF_UUID -> {
                val rounds = kdf.uInt64("R") ?: malformed("KDF rounds")
                // A value that reads as negative fails here because it is below 1, and 0 rounds is
                // rejected too.
                if (rounds !in 1..MAX_AES_KDF_ROUNDS) unsupported("AES-KDF rounds $rounds")
                if (seed.size != 32) unsupported("AES-KDF seed of ${seed.size} bytes")
                KdfParameters.AesKdf(rounds) to seed
            }
            ARGON2D_UUID, ARGON2ID_UUID -> {
                val variant = if (uuid == ARGON2D_UUID) Argon2Variant.D else Argon2Variant.ID
                readArgon2(kdf, variant, seed) to seed
            }
            else -> throw KdbxParseException(KdbxError.Unsupported("KDF (only Argon2d/Argon2id/AES-KDF)"))
        }
    }

    private fun readArgon2(
        kdf: VariantDictionary,
        variant: Argon2Variant,
        salt: ByteArray,
    ): KdfParameters.Argon2 {
        val memoryBytes = kdf.uInt64("M") ?: malformed("KDF memory")
        val iterations = kdf.uInt64("I") ?: malformed("KDF iterations")
        // Masking treats the 32-bit value as unsigned, so a stored 0xFFFFFFFF becomes 4294967295
        // and fails the 1024 bound instead of reading as -1.
        val parallelism = (kdf.uInt32("P") ?: malformed("KDF parallelism")).toLong() and 0xFFFFFFFFL
        val version = kdf.uInt32("V") ?: 0x13 // Default when absent.

        // M is stored in bytes; everything below is validated before conversion.
        val memoryKiB = memoryBytes / 1024
        // Integer division truncates, so 8191 bytes gives 7 KiB and is rejected, while 67108864
        // bytes gives 65536 KiB and passes. The upper bound keeps memoryKiB within Int range.
        if (memoryBytes < 0 || memoryKiB !in 8..MAX_ARGON2_MEMORY_KIB) unsupported("Argon2 memory of $memoryBytes bytes")
        if (iterations !in 1..MAX_ARGON2_ITERATIONS) unsupported("Argon2 iterations $iterations")
        if (parallelism !in 1..MAX_ARGON2_PARALLELISM) unsupported("Argon2 parallelism $parallelism")
        // Each lane needs at least 8 KiB, so parallelism 4 demands 32 KiB or more. This is checked
        // only after both values are known to be in range.
        if (memoryKiB < 8 * parallelism) unsupported("Argon2 memory below 8 KiB per lane")
        if (version != 0x10 && version != 0x13) unsupported("Argon2 version $version")
        if (salt.size !in 8..64) unsupported("Argon2 salt of ${salt.size} bytes")

        // Narrowing to Int loses nothing here, because every value was bounded above.
        return KdfParameters.Argon2(
            variant = variant,
            memoryKiB = memoryKiB.toInt(),
            iterations = iterations.toInt(),
            parallelism = parallelism.toInt(),
            version = version,
        )
    }

    /** Derives the 32-byte transformed key from the composite key. */
    fun transform(kdf: KdfParameters, salt: ByteArray, compositeKey: ByteArray): ByteArray =
        when (kdf) {
            is KdfParameters.Argon2 ->
                argon2(
                    password = compositeKey,
                    salt = salt,
                    params = Argon2Params(
                        variant = kdbxVariant(kdf.variant),
                        memoryKiB = kdf.memoryKiB,
                        iterations = kdf.iterations,
                        parallelism = kdf.parallelism,
                        version = kdf.version,
                    ),
                    outputLength = 32,
                )
            is KdfParameters.AesKdf -> {
                // The intermediate result is zeroed in finally, so it is wiped whether or not
                // hashing throws. Its SHA-256 is the 32-byte result.
                val stage1 = aesKdfTransform(salt, compositeKey, kdf.rounds)
                try {
                    sha256(stage1)
                } finally {
                    stage1.fill(0)
                }
            }
        }

    /**
     * KDBX Argon2 databases are Argon2d or Argon2id. Argon2i is never valid
     * here, and is rejected rather than mapped to another variant.
     */
    private fun kdbxVariant(variant: Argon2Variant): Argon2Variant = when (variant) {
        // Only parameters built outside read can carry Argon2i, since read never produces it.
        Argon2Variant.D, Argon2Variant.ID -> variant
        Argon2Variant.I -> throw IllegalArgumentException(
            "Argon2i is not a KDBX key derivation function (use Argon2d or Argon2id)",
        )
    }

    /**
     * Serialises a KDF back into the variant dictionary. Parameters outside
     * the accepted limits are rejected first.
     */
    fun write(kdf: KdfParameters, salt: ByteArray): ByteArray {
        // A non-null description from Limits aborts serialisation before any byte is written.
        KdfParameters.Limits.problem(kdf)?.let { throw KdbxParseException(KdbxError.Unsupported(it)) }
        val w = BinaryWriter()
        w.u16(0x0100)
        when (kdf) {
            is KdfParameters.Argon2 -> {
                entry(w, TYPE_BYTES, "\$UUID", uuidBytes(kdf.variant))
                entry(w, TYPE_UINT64, "I", littleEndian64(kdf.iterations.toLong()))
                // Memory is stored in bytes, so 65536 KiB is written as 67108864, which read
                // divides back to 65536.
                entry(w, TYPE_UINT64, "M", littleEndian64(kdf.memoryKiB.toLong() * 1024))
                entry(w, TYPE_UINT32, "P", littleEndian32(kdf.parallelism))
                entry(w, TYPE_UINT32, "V", littleEndian32(kdf.version))
                entry(w, TYPE_BYTES, "S", salt)
            }
            is KdfParameters.AesKdf -> {
                entry(w, TYPE_BYTES, "\$UUID", AESKDF_UUID.hexToBytes())
                entry(w, TYPE_UINT64, "R", littleEndian64(kdf.rounds))
                entry(w, TYPE_BYTES, "S", salt)
            }
        }
        // A zero type byte ends the dictionary for readers.
        w.u8(0) // end of dictionary
        return w.toByteArray()
    }

    /**
     * Each entry is a type byte, the key length, the UTF-8 key, the value length, then the value.
     * For $UUID the key is 5 bytes and the value 16.
     */
    private fun entry(w: BinaryWriter, type: Int, key: String, value: ByteArray) {
        w.u8(type)
        val keyBytes = key.encodeToByteArray()
        w.i32(keyBytes.size)
        w.bytes(keyBytes)
        w.i32(value.size)
        w.bytes(value)
    }

    private fun uuidBytes(variant: Argon2Variant): ByteArray = when (variant) {
        Argon2Variant.D -> ARGON2D_UUID
        Argon2Variant.ID -> ARGON2ID_UUID
        Argon2Variant.I -> throw IllegalArgumentException("Argon2i is not a KDBX key derivation function")
    }.hexToBytes()

    /**
     * Both helpers return Nothing, so they can end an elvis or if expression. unsupported covers
     * values out of range; malformed covers absent entries.
     */
    private fun unsupported(what: String): Nothing =
        throw KdbxParseException(KdbxError.Unsupported("unsafe KDF setting: $what"))

    private fun malformed(what: String): Nothing =
        throw KdbxParseException(KdbxError.Malformed("missing $what"))
}
