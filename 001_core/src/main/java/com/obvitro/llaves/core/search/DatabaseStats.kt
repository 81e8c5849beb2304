/*
 * Computes summary statistics for a database by walking its group tree once from the root,
 * skipping the recycle bin and everything beneath it. Quality ratings come from
 * PasswordHealthReport beforehand and are keyed by entry uuid for lookup during the walk. A nested
 * recursive function updates local counters, and a map from password text to count tracks reuse.
 * The totals are then packed into the data class.
 */
package com.obvitro.llaves.core.search

import com.obvitro.llaves.core.kdbx.recycleBinUuid
import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.otp.Totp
import kotlin.math.roundToInt

/**
 * Aggregate statistics for a whole database — entry/group counts plus password
 * health and reuse summaries, computed in a single walk. Identical passwords
 * (empty excluded) are grouped to count reuse.
 */
data class DatabaseStats(
    val groupCount: Int,
    val entryCount: Int,
    val expiredEntries: Int,
    val uniquePasswords: Int,
    val reusedPasswords: Int,
    val maxPasswordReuse: Int,
    val shortPasswords: Int,
    val weakPasswords: Int,
    val excludedEntries: Int,
    val averagePasswordLength: Int,
    val passkeys: Int,
    val totpEntries: Int,
) {
    companion object {
        /**
         * Passwords shorter than SHORT count as short, and passwords of LONG characters or more
         * are never counted as weak.
         */
        private const val SHORT = 8
        private const val LONG = 25

        /** @param nowUnix current Unix time, for the expired count and the health report. */
        fun of(database: KdbxDatabase, nowUnix: Long): DatabaseStats {
            // Entries missing from this map fall back to EXCELLENT below, so they are never
            // counted as weak.
            val quality = PasswordHealthReport.all(database, nowUnix)
                .associate { it.entry.uuid to it.quality }
            val recycleBinId = database.recycleBinUuid()

            val occurrences = mutableMapOf<String, Int>()
            var groupCount = 0
            var entryCount = 0
            var expired = 0
            var unique = 0
            var reused = 0
            var short = 0
            var weak = 0
            var excluded = 0
            var lengthSum = 0L
            var passkeys = 0
            var totp = 0

            fun visit(group: Group) {
                // The recycle bin and everything under it are left out of all statistics.
                if (group.uuid == recycleBinId) return
                groupCount++
                for (e in group.entries) {
                    entryCount++
                    if (e.isExpired(nowUnix)) expired++
                    val pw = e.password.orEmpty()
                    // Empty passwords are left out of every password statistic, including the
                    // average and the excluded count.
                    if (pw.isNotEmpty()) {
                        // The first sighting counts as unique and each later one as reused. For
                        // example, one password on three entries gives unique 1, reused 2 and
                        // maxPasswordReuse 3.
                        if (pw in occurrences) reused++ else unique++
                        if (pw.length < SHORT) short++
                        if (pw.length < LONG && (quality[e.uuid] ?: HealthQuality.EXCELLENT) <= HealthQuality.WEAK) {
                            // This counts ratings of WEAK or lower in HealthQuality's declared
                            // order.
                            weak++
                        }
                        if (!e.qualityCheck) excluded++
                        lengthSum += pw.length
                        // This is updated after the membership test, so the current entry is not
                        // its own prior occurrence.
                        occurrences[pw] = (occurrences[pw] ?: 0) + 1
                    }
                    if (e.fields.any { it.key.startsWith("KPEX_PASSKEY_") }) passkeys++
                    if (Totp.fromEntry(e) != null) totp++
                }
                // A recycle bin nested at any depth is skipped along with its whole subtree.
                for (sub in group.groups) visit(sub)
            }
            visit(database.root)

            // This equals the number of non-empty passwords. For example, lengths 8 and 13 average
            // 10.5, which rounds to 11.
            val counted = unique + reused
            return DatabaseStats(
                groupCount = groupCount,
                entryCount = entryCount,
                expiredEntries = expired,
                uniquePasswords = unique,
                reusedPasswords = reused,
                maxPasswordReuse = occurrences.values.maxOrNull() ?: 0,
                shortPasswords = short,
                weakPasswords = weak,
                excludedEntries = excluded,
                averagePasswordLength = if (counted == 0) 0 else (lengthSum.toDouble() / counted).roundToInt(),
                passkeys = passkeys,
                totpEntries = totp,
            )
        }
    }
}
