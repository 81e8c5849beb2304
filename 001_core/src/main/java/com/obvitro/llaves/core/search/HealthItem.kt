/*
 * Holds one entry's audit result: where it lives, its entropy, final score and band, reuse count,
 * expiry state, the reasons it was flagged, and whether checking is disabled.
 */
package com.obvitro.llaves.core.search

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.Group

data class HealthItem(
    val entry: Entry,
    val group: Group,
    val path: List<String>,
    val entropyBits: Double,
    val score: Int,
    val quality: HealthQuality,
    val reused: Int,
    val expired: Boolean,
    val expiresInDays: Int?,
    val reasons: List<HealthReason>,
) {
    /** True when the entry's quality check is disabled. */
    val excluded: Boolean get() = !entry.qualityCheck
}
