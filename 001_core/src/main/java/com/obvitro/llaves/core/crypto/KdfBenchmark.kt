/*
 * Calibrates Argon2 iteration counts by timing derivations, either against the built-in one-second
 * target or against a caller-supplied one. Both entry points share the same two-call measurement.
 * A warm-up run's time is ignored. A probe run's time divided by its iteration count gives a
 * per-iteration cost, floored at 1 ms.
 */
package com.obvitro.llaves.core.crypto

import kotlin.time.TimeSource

/**
 * Measures this device's Argon2 throughput and derives KDF iteration counts so a
 * vault unlock takes about [TARGET_MILLIS] on it.
 *
 * A 1-iteration run is made first and its time discarded; the per-iteration cost
 * is then taken from a run at [PROBE_ITERATIONS] divided by that count.
 */
public object KdfBenchmark {

    public const val TARGET_MILLIS: Long = 1_000L

    public const val MIN_ITERATIONS: Int = 10

    // Iteration count of the timed probe run.
    private const val PROBE_ITERATIONS = 2

    /**
     * Iterations for Argon2 targeting [TARGET_MILLIS]. [millisFor] derives at an
     * iteration count and returns the elapsed milliseconds (the default times the
     * real Argon2); it is called twice, once at 1 iteration and once at
     * [PROBE_ITERATIONS]. The result is at least [MIN_ITERATIONS] plus one and is
     * capped at [max].
     */
    public fun argon2Iterations(
        variant: Argon2Variant,
        memoryKiB: Int,
        parallelism: Int,
        max: Int,
        millisFor: (Int) -> Long = { realMillis(variant, memoryKiB, parallelism, it) },
    ): Int {
        // Warm-up run: its elapsed time is discarded, so only the probe's timing feeds the
        // estimate.
        millisFor(1)
        // Integer division. The floor of 1 keeps the next division from dividing by zero when the
        // probe finishes in under 2 ms.
        val perIteration = (millisFor(PROBE_ITERATIONS) / PROBE_ITERATIONS).coerceAtLeast(1)
        // One spare iteration on top of the fitted count.
        val fitting = (TARGET_MILLIS / perIteration).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Example: a 300 ms probe gives 150 ms per iteration, and 1000 / 150 = 6. That is raised
        // to 10, plus one gives 11, and then it is capped at max, so a max below 11 wins.
        return (maxOf(MIN_ITERATIONS, fitting) + 1).coerceAtMost(max)
    }

    /**
     * Iterations for Argon2 targeting an explicit [targetMillis]. [millisFor]
     * follows the same contract as [argon2Iterations]. Capped at [max]; at least 1.
     */
    public fun argon2IterationsFor(
        targetMillis: Long,
        variant: Argon2Variant,
        memoryKiB: Int,
        parallelism: Int,
        max: Int,
        millisFor: (Int) -> Long = { realMillis(variant, memoryKiB, parallelism, it) },
    ): Int {
        millisFor(1)
        val perIteration = (millisFor(PROBE_ITERATIONS) / PROBE_ITERATIONS).coerceAtLeast(1)
        // Example: a target of 500 at 40 ms per iteration gives 12, clamped into 1..max. Unlike
        // argon2Iterations, there is no minimum beyond 1 and no spare iteration.
        return (targetMillis / perIteration).coerceIn(1L, max.toLong()).toInt()
    }

    private fun realMillis(variant: Argon2Variant, memoryKiB: Int, parallelism: Int, iterations: Int): Long {
        val params = Argon2Params(variant, memoryKiB, iterations, parallelism)
        val start = TimeSource.Monotonic.markNow()
        // Fixed 32-byte inputs and output go through the full fallback chain; the hash is
        // discarded and only the monotonic elapsed time is returned.
        argon2(ByteArray(32), ByteArray(32), params, 32)
        return start.elapsedNow().inWholeMilliseconds
    }
}
