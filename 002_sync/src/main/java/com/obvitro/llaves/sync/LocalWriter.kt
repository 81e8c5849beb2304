package com.obvitro.llaves.sync

import com.obvitro.llaves.core.kdbx.Credentials

/**
 * Writes an encrypted vault to local storage. The platform supplies the implementation.
 */
fun interface LocalWriter {
    /**
     * Write [bytes] as the vault on local storage.
     *
     * @return the resulting local revision, or `null` if it can't be determined.
     */
    fun write(bytes: ByteArray): String?

    /**
     * Write [bytes] with [credentials] available to the implementation. The default ignores
     * [credentials] and delegates to the single-argument [write].
     */
    fun write(bytes: ByteArray, credentials: Credentials): String? = write(bytes)
}
