package com.obvitro.llaves.core.kdbx

/**
 * Test-only seam for pinning [KdbxClock]'s "now". It is **not** meant to be called from
 * production code; the [TestClockApi] opt-in flags any such use.
 */
@TestClockApi
object KdbxTestClock {
    /** Replaces the "now" source, e.g. `KdbxTestClock.pin { 1_700_000_000L }`. */
    fun pin(nowSeconds: () -> Long) { KdbxClock.nowSeconds = nowSeconds }

    /** Resets [KdbxClock] to its default "now" source. */
    fun reset() = KdbxClock.reset()
}
