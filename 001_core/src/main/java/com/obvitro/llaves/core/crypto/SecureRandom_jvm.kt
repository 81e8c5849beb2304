/*
 * Fills a new array of the requested size from one shared, OS-seeded SecureRandom; size 0 gives an
 * empty array.
 */
package com.obvitro.llaves.core.crypto

import java.security.SecureRandom

/**
 * One OS-seeded `SecureRandom` for the whole process. `SecureRandom` is
 * thread-safe, so its construction is paid once.
 */
private val jvmSecureRandom = SecureRandom()

fun secureRandomBytes(size: Int): ByteArray = ByteArray(size).also { jvmSecureRandom.nextBytes(it) }
