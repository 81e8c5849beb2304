package com.obvitro.llaves.core.crypto

/**
 * Parameters for one Argon2 invocation. The Argon2 [version] defaults to `0x13`.
 *
 * [secret] and [associatedData] are the standard "K" and "X" hash inputs,
 * mixed into the hash; both default to null.
 */
public class Argon2Params(
    val variant: Argon2Variant,
    val memoryKiB: Int,
    val iterations: Int,
    val parallelism: Int,
    val version: Int = 0x13,
    val secret: ByteArray? = null,
    val associatedData: ByteArray? = null,
)
