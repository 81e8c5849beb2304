/*
 * Holds the per-vault sync state kept in the link table, along with the pending-change handshake.
 * A sync round captures pendingMark when it starts. A local edit during the round replaces that
 * mark through markedPending. confirmed then sees a different mark and leaves the link pending for
 * the next round, while still recording the new server version.
 */
package com.obvitro.llaves.sync.store

import java.security.SecureRandom

/**
 * One shared vault's sync link: its server-side vault id and the highest vault version this device has
 * synced.
 */
data class SyncLink(
    val serverVaultId: String,
    val version: Int,
    /** Whether sync covers this vault; a disabled link keeps its server link. Defaults to true. */
    val enabled: Boolean = true,
    /** The sync account HANDLE this link's server vault belongs to; null means unattributed. */
    val account: String? = null,
    /** A local change the server hasn't acknowledged yet: set by [markedPending], cleared by
     *  [confirmed] when no newer change landed in between. */
    val pending: Boolean = false,
    /** An opaque token over the unacknowledged change(s), so a change arriving during a
     *  round isn't erased by that round's confirmation. */
    val pendingMark: String? = null,
) {
    /** True iff sync should cover this vault for the [handle] session: enabled and
     *  owned by that (non-null) handle. */
    fun activeFor(handle: String?): Boolean =
        enabled && handle != null && account == handle

    /** This link after a local change: pending under [mark]. */
    fun markedPending(mark: String = newPendingMark()): SyncLink =
        copy(pending = true, pendingMark = mark)

    /** This link after the server has been shown the vault at [version]. Clears pending only
     *  when the round [caughtUp] and the mark is still [markAtStart]; otherwise only the
     *  version is updated. */
    fun confirmed(version: Int, markAtStart: String?, caughtUp: Boolean = true): SyncLink =
        if (!pending || (caughtUp && pendingMark == markAtStart)) {
            // Also taken when the link was not pending, so confirming always drops any mark. For
            // example, if the round starts with mark "a1" and an edit sets "b2", confirmed(7,
            // "a1") keeps the link pending with "b2" and stores version 7.
            copy(version = version, pending = false, pendingMark = null)
        } else copy(version = version) // a change landed mid-round: stay pending, keep its mark

    companion object {
        // One generator is shared by all marks; 6 random bytes, each formatted as two hex digits,
        // give the 12-character token.
        private val random = SecureRandom()

        /** Random token of 12 hex chars. */
        fun newPendingMark(): String = ByteArray(6).also(random::nextBytes)
            .joinToString("") { "%02x".format(it) }
    }
}
