/*
 * Declares a single-method hook through which a platform can supply Argon2 hashing; returning null
 * means it declined and another implementation runs.
 */
package com.obvitro.llaves.core.crypto

/**
 * A platform-supplied Argon2 implementation. When one is registered in
 * [Argon2Backends] it is tried before anything else.
 *
 * [hash] returns null when it cannot hash; [argon2] then falls back through
 * its built-in chain.
 */
public fun interface Argon2Backend {
    public fun hash(password: ByteArray, salt: ByteArray, params: Argon2Params, outputLength: Int): ByteArray?
}
