/*
 * Lets a caller take a per-key save count with mark and later ask caughtUp whether any save
 * happened in between; a key with no saves reads as 0.
 */
package com.obvitro.llaves.sync

import java.util.concurrent.ConcurrentHashMap

/**
 * Per-key save counters: bump with [saved], take a [mark], and check with [caughtUp]
 * whether the counter has moved since.
 */
class PendingSaves {
    private val counts = ConcurrentHashMap<String, Long>()

    /** Increments the save counter for [key]. */
    fun saved(key: String) {
        // Inserts 1 for a new key or adds 1 atomically, so concurrent saves are not lost; two
        // calls starting from 0 give 2.
        counts.merge(key, 1L, Long::plus)
    }

    /** The current counter for [key] (0 if none); pass to [caughtUp] later. */
    fun mark(key: String): Long = counts[key] ?: 0L

    /** True iff the counter for [key] still equals [mark]. */
    fun caughtUp(key: String, mark: Long): Boolean = (counts[key] ?: 0L) == mark
}
