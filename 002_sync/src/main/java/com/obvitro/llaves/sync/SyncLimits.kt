/*
 * Holds the cap on sync vault payloads, 104,857,600 bytes.
 */
package com.obvitro.llaves.sync

object SyncLimits {

    /** Largest vault payload, in bytes. */
    const val VAULT_MAX_BYTES: Long = 100L * 1024 * 1024

}
