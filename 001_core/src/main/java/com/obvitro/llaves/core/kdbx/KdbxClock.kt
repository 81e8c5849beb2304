/*
 * Supplies the current time in epoch seconds through a replaceable function, and reset restores
 * the wall clock.
 */
package com.obvitro.llaves.core.kdbx

/**
 * Source of the current time in epoch seconds. [nowSeconds] can be replaced, e.g. to get
 * deterministic times, and [reset] restores the wall clock.
 */
object KdbxClock {
  var nowSeconds: () -> Long = { epochSeconds() }

  /** Restores the wall-clock default. */
  fun reset() {
    nowSeconds = { epochSeconds() }
  }
}
