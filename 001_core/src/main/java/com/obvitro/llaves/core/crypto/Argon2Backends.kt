/*
 * Holds one process-wide optional backend, volatile so other hashing threads see a registration.
 */
package com.obvitro.llaves.core.crypto

/**
 * The platform-supplied [Argon2Backend], if any. A backend returning null is
 * skipped and the built-in chain takes over.
 */
public object Argon2Backends {
    @Volatile
    public var platform: Argon2Backend? = null
}
