/*
 * Reports a hosted account's storage use as a whole-number percentage that decides whether it
 * counts as nearly full.
 */
package com.obvitro.llaves.sync

/**
 * How a hosted account is doing against its storage ceiling. [percent] is in whole
 * numbers, and 0 when the ceiling is unknown.
 */
data class StorageUse(
    val usedBytes: Long,
    val maxBytes: Long,
) {
    /**
     * The division rounds down: 899 of 1000 bytes gives 89, which is not nearly full.
     */
    val percent: Int get() = if (maxBytes <= 0L) 0 else ((usedBytes * 100) / maxBytes).toInt()
    val nearlyFull: Boolean get() = percent >= StorageWarningPolicy.WARN_AT_PERCENT
}
