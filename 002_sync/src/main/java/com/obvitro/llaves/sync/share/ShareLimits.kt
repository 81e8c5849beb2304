/*
 * Holds the fixed bounds for a share: a blob size cap, expiry choices counted in seconds,
 * view-count choices and the share page address.
 */
package com.obvitro.llaves.sync.share

/**
 * The sharing blob's size ceiling, the allowed expiry/view choices and the share page address.
 */
object ShareLimits {

    const val MAX_BLOB_BYTES = 65_536

    const val HOUR = 3_600
    const val DAY = 86_400

    /** Expiry choices offered when sharing. */
    val EXPIRY_CHOICES = listOf(HOUR, DAY, 7 * DAY)
    /**
     * Both defaults appear in their choice lists; DAY is 86,400 seconds.
     */
    const val DEFAULT_EXPIRY = DAY

    /** View-count choices offered when sharing. */
    val VIEW_CHOICES = listOf(1, 3, 10)
    const val DEFAULT_VIEWS = 1

    const val PAGE_URL = "https://vault.example/s"
}
