/*
 * Builds the on-device password audit in two passes: a depth-first walk collects every live entry
 * with its group and name path, then a tally of identical passwords feeds each entry's rating.
 * Rating starts from entropy bits, applies reuse and expiry penalties, and re-bands the final
 * score through qualityOf. Callers get either every rated entry or only those below GOOD, and
 * summary tallies the reasons.
 */
package com.obvitro.llaves.core.search

import com.obvitro.llaves.core.generator.PasswordStrength
import com.obvitro.llaves.core.kdbx.FieldReferences
import com.obvitro.llaves.core.kdbx.recycleBinUuid
import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.KdbxDatabase
import kotlin.math.roundToInt

/**
 * Offline password-health audit.
 *
 * Scores every entry's `Password` by entropy ([PasswordStrength]), penalises passwords that
 * are reused across entries, and accounts for expired / soon-to-expire entries. Entries
 * whose quality check is disabled are kept in the list and can be told apart through
 * [HealthItem.excluded]. Recycle-bin entries are skipped. Runs entirely on-device.
 */
object PasswordHealthReport {

    /** Weak or worse only. */
    fun of(database: KdbxDatabase, nowUnix: Long): List<HealthItem> =
        all(database, nowUnix).filter { it.quality < HealthQuality.GOOD }

    /**
     * Every entry with a non-empty password scored. Sorted worst-score first, then
     * alphabetically by title.
     */
    fun all(database: KdbxDatabase, nowUnix: Long): List<HealthItem> {
        val recycle = database.recycleBinUuid()
        val live = mutableListOf<Triple<Entry, Group, List<String>>>()
        // Starts at the root with an empty path, so every path begins with the root group's own
        // name.
        walk(recycle, live, database.root, emptyList())

        // Count how many entries share each non-empty password; passwords holding a field
        // reference are left out of the count.
        val usage = HashMap<String, Int>()
        // Counting needs the full live list before any rating, since an entry's reuse total
        // depends on entries visited after it.
        for ((entry) in live) {
            val pwd = entry.password ?: continue
            // A password holding a field reference is never counted, so its lookup below falls
            // back to 1 and it is never marked reused.
            if (pwd.isEmpty() || FieldReferences.containsReference(pwd)) continue
            usage[pwd] = (usage[pwd] ?: 0) + 1
        }

        val items = live.mapNotNull { (entry, group, path) ->
            val pwd = entry.password ?: return@mapNotNull null
            if (pwd.isEmpty()) return@mapNotNull null // nothing to rate
            // Entries with a disabled quality check are still rated and still add to other
            // entries' reuse totals.
            rate(entry, group, path, pwd, usage[pwd] ?: 1, nowUnix)
        }
        // Lowest score first, and scores can be negative after penalties; a null title sorts as an
        // empty string.
        return items.sortedWith(compareBy<HealthItem> { it.score }.thenBy { it.entry.title?.lowercase() ?: "" })
    }

    /** Score + reasons for one entry. */
    private fun rate(
        entry: Entry,
        group: Group,
        path: List<String>,
        password: String,
        reused: Int,
        nowUnix: Long,
    ): HealthItem {
        val bits = PasswordStrength.entropyBits(password)
        // toInt truncates toward zero, so 59.9 bits gives a base score of 59.
        var score = bits.toInt() // base score = entropy bits
        val reasons = mutableListOf<HealthReason>()

        // Strength reasons come from the entropy score alone, before reuse and expiry adjust it.
        when (qualityOf(score)) {
            HealthQuality.BAD, HealthQuality.POOR -> reasons += HealthReason.VERY_WEAK
            HealthQuality.WEAK -> reasons += HealthReason.WEAK
            else -> Unit
        }

        // Reuse penalty: -15 per extra occurrence, capped to just-below-good (74).
        if (reused > 1) {
            // Example: 90 bits shared by three entries gives 90 - 30 = 60, which is WEAK; 120 bits
            // shared by two gives 105, which is then capped to 74.
            score -= 15 * (reused - 1)
            reasons += HealthReason.REUSED
            if (score > 74) score = 74
        }

        // Expiry: expired → 0 (flagged); within 30 days → cap to 70 minus proximity.
        var expiresInDays: Int? = null
        val expired = entry.isExpired(nowUnix)
        val expiryUnix = entry.expiryUnix
        if (expired) {
            // Expiry overrides every earlier penalty and forces BAD, even for a strong unique
            // password.
            score = 0
            reasons += HealthReason.EXPIRED
        } else if (entry.expires && expiryUnix != null) {
            val maxDays = 30
            // Negative remaining time counts as 0 days and fractions truncate, so 1.9 days left
            // reads as 1.
            val days = ((expiryUnix - nowUnix) / 86_400.0).let { if (it < 0.0) 0 else it.toInt() }
            if (days <= maxDays) {
                expiresInDays = days
                if (score > 70) score = 70
                // Example: a score of 80 with 10 days left is capped to 70, then loses (30 - 10) *
                // 2 = 40 and ends at 30, which is POOR.
                score -= (maxDays - days) * 2
                reasons += HealthReason.EXPIRES_SOON
            }
        }

        return HealthItem(
            entry = entry,
            group = group,
            path = path,
            entropyBits = bits,
            score = score,
            quality = qualityOf(score),
            reused = reused,
            expired = expired,
            expiresInDays = expiresInDays,
            reasons = reasons,
        )
    }

    /** Map a score to a band (≤0 Bad, <40 Poor, <75 Weak, <100 Good, else Excellent). */
    fun qualityOf(score: Int): HealthQuality = when {
        // Bounds are checked in ascending order: 39 is POOR, 40 is WEAK, 75 is GOOD and 100 is
        // EXCELLENT.
        score <= 0 -> HealthQuality.BAD
        score < 40 -> HealthQuality.POOR
        score < 75 -> HealthQuality.WEAK
        score < 100 -> HealthQuality.GOOD
        else -> HealthQuality.EXCELLENT
    }

    /** 0f–1f fraction for a strength bar, from entropy bits. */
    fun fraction(bits: Double): Float = PasswordStrength.fraction(bits)

    /** Issue counts by reason; reasons with no issues are left out. */
    fun summary(items: List<HealthItem>): Map<HealthReason, Int> =
        HealthReason.entries.associateWith { reason -> items.count { reason in it.reasons } }
            .filterValues { it > 0 }

    /** Entropy bits rounded to the nearest whole number. */
    internal fun roundedBits(bits: Double): Int = bits.roundToInt()

    // ---- traversal ---------------------------------------------------------------------------------

    private fun walk(
        recycle: String?,
        out: MutableList<Triple<Entry, Group, List<String>>>,
        group: Group,
        path: List<String>,
    ) {
        // Returning here drops the recycle-bin group and every group nested under it.
        if (group.uuid == recycle) return
        val here = path + group.name
        // Each entry records its own group plus a path that ends with that group's name.
        for (entry in group.entries) out.add(Triple(entry, group, here))
        for (child in group.groups) walk(recycle, out, child, here)
    }
}
