/*
 * Decides from current use and the time of the last warning whether a storage warning is due.
 */
package com.obvitro.llaves.sync

/**
 * When a hosted account is nearly full it should be warned before it is refused.
 * This is a warning only, never a block.
 *
 * At most one warning per [MIN_GAP_MILLIS] rather than one per save.
 */
object StorageWarningPolicy {
    const val WARN_AT_PERCENT = 90
    const val MIN_GAP_MILLIS = 24 * 60 * 60 * 1000L

    /**
     * A null lastWarnedMillis means no warning yet, so one is due at once; after a warning at 0,
     * the next is due from 86,400,000.
     */
    fun due(use: StorageUse?, lastWarnedMillis: Long?, nowMillis: Long): Boolean =
        use != null &&
            use.nearlyFull &&
            (lastWarnedMillis == null || nowMillis - lastWarnedMillis >= MIN_GAP_MILLIS)
}
