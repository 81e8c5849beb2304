/*
 * Derives Argon2 output on the JVM by trying, in order, a registered platform backend, a native
 * implementation and BouncyCastle's pure-Java generator, taking the first non-null result. The
 * native path is switched off process-wide after its first linkage failure, so later calls go
 * straight to BouncyCastle.
 */
package com.obvitro.llaves.core.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * JVM Argon2 KDF. Generation order: [Argon2Backends.platform] -> [nativeArgon2]
 * -> [bouncyCastleArgon2].
 */
public fun argon2(
    password: ByteArray,
    salt: ByteArray,
    params: Argon2Params,
    outputLength: Int,
): ByteArray {
    // A missing backend, or a null from it, falls through; a non-null result returns immediately
    // without touching the other implementations.
    Argon2Backends.platform?.hash(password, salt, params, outputLength)?.let { return it }
    return nativeArgon2(password, salt, params, outputLength)
        ?: bouncyCastleArgon2(password, salt, params, outputLength)
}

// Returns null when the native implementation yields nothing or cannot be linked;
// after the first LinkageError it is not tried again.
private fun nativeArgon2(
    password: ByteArray,
    salt: ByteArray,
    params: Argon2Params,
    outputLength: Int,
): ByteArray? {
    if (!nativeLinkable) return null
    return try {
        NativeArgon2.hash(password, salt, params, outputLength)
    } catch (error: LinkageError) {
        // Fall back to BouncyCastle without paying for this attempt on the next call.
        nativeLinkable = false
        null
    }
}

/**
 * Volatile so one thread's switch to false is seen by the others; it is only ever set from true to
 * false.
 */
@Volatile
private var nativeLinkable: Boolean = true

public fun bouncyCastleArgon2(
    password: ByteArray,
    salt: ByteArray,
    params: Argon2Params,
    outputLength: Int,
): ByteArray {
    // Maps the enum onto BouncyCastle's type constants. The when is exhaustive, so a new variant
    // will not compile until it is mapped here.
    val type = when (params.variant) {
        Argon2Variant.D -> Argon2Parameters.ARGON2_d
        Argon2Variant.I -> Argon2Parameters.ARGON2_i
        Argon2Variant.ID -> Argon2Parameters.ARGON2_id
    }
    val builder = Argon2Parameters.Builder(type)
        .withVersion(params.version)
        .withSalt(salt)
        .withMemoryAsKB(params.memoryKiB)
        .withIterations(params.iterations)
        .withParallelism(params.parallelism)
    // The standard "K" (secret) and "X" (additional) Argon2 inputs, set only when present.
    params.secret?.let { builder.withSecret(it) }
    params.associatedData?.let { builder.withAdditional(it) }
    val generator = Argon2BytesGenerator()
    generator.init(builder.build())
    // A fresh array of the requested length is filled by the generator from the password and
    // returned.
    return ByteArray(outputLength).also { generator.generateBytes(password, it) }
}
