/*
 * Declares a compile-time opt-in gate, limited to classes, that callers must acknowledge before
 * using hooks that fix the vault-edit clock.
 */
package com.obvitro.llaves.core.kdbx

/**
 * Opt-in marker for hooks that pin the clock used to stamp vault edits.
 * Using such a hook without opting in is a compile error; it is meant for tests only.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
@RequiresOptIn(
    message = "Pins the clock every vault edit stamps; for tests only.",
    level = RequiresOptIn.Level.ERROR,
)
/**
 * BINARY retention keeps the marker in compiled output, so the opt-in check also works from other
 * modules, but reflection cannot see it.
 */
annotation class TestClockApi
