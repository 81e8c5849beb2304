/*
 * Flags clock trouble in two ways: a pure threshold test on a server-reported skew in seconds, and
 * a scan of every entry's own and history snapshots' modification times for values beyond a day
 * past a supplied now. Neither function reads the system clock or keeps state, so results depend
 * only on their arguments.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import kotlin.math.abs

/**
 * Clock-sanity checks: compares the local clock against a server's skew and
 * against the timestamps stored in the vault.
 */
object ClockCheck {

    /** Max tolerated skew between the local wall clock and a trusted server. */
    const val SERVER_TOLERANCE_SECONDS = 300L

    /** Vault timestamps more than a day past the local clock are flagged. */
    const val VAULT_TOLERANCE_SECONDS = 86_400L

    /** The decision: is the server->local skew suspicious? Pure, so testable. */
    fun serverSkewIsWrong(skewSeconds: Long): Boolean = abs(skewSeconds) > SERVER_TOLERANCE_SECONDS

    /**
     * The latest modification timestamp (of any entry or any history snapshot)
     * if it lies more than [VAULT_TOLERANCE_SECONDS] after [nowSeconds], or null
     * if all are plausible. Takes a now so tests can drive it deterministically.
     */
    fun futureChange(database: KdbxDatabase, nowSeconds: Long): Long? {
        var latest: Long? = null
        for (entry in database.root.allEntries()) {
            val times = buildList {
                add(entry.modifiedUnix)
                for (h in entry.history) add(h.modifiedUnix)
            }
            for (t in times) {
                // Null timestamps are skipped, and the bound is strict: with now 1,000,000 the
                // cutoff is 1,086,400, so 1,086,401 is flagged but 1,086,400 is not, and the
                // largest flagged value wins.
                if (t != null && t > nowSeconds + VAULT_TOLERANCE_SECONDS) {
                    if (latest == null || t > latest) latest = t
                }
            }
        }
        return latest
    }
}
