/*
 * Decides from a blob's clear header alone whether its key derivation may be run here. The server
 * could hand back a copy that asks for any KDF cost, so SyncService asks this guard before trying
 * a single key on a server blob.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.model.KdfParameters

/**
 * Guards against a server blob whose KDF would stall or exhaust this device (see
 * [SyncService.KDF_JUMP]).
 *
 * A blob is refused when [Kdbx.peekKdf] can't read its KDF, when that KDF is outside
 * [KdfParameters.Limits], or, given the trusted (local) KDF, when it is far costlier: more than
 * [MAX_JUMP]× the memory × iterations (Argon2) or rounds (AES-KDF) of the trusted one. A KDF of
 * another kind can't be compared and is refused too. Settings equal to the trusted ones always pass.
 */
object KdfGuard {
    /** How many times the trusted cost a blob may ask for. */
    private const val MAX_JUMP = 4

    /** Whether [blob]'s KDF may be run, judged against the [trusted] local KDF when there is one. */
    fun allows(blob: ByteArray, trusted: KdfParameters?): Boolean {
        val kdf = Kdbx.peekKdf(blob) ?: return false
        if (KdfParameters.Limits.problem(kdf) != null) return false
        if (trusted == null || kdf == trusted) return true
        return when {
            kdf is KdfParameters.Argon2 && trusted is KdfParameters.Argon2 ->
                kdf.memoryKiB.toLong() * kdf.iterations <= MAX_JUMP * trusted.memoryKiB.toLong() * trusted.iterations
            kdf is KdfParameters.AesKdf && trusted is KdfParameters.AesKdf -> kdf.rounds <= MAX_JUMP * trusted.rounds
            else -> false
        }
    }
}
