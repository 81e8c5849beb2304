/*
 * JVM epoch clock, truncating milliseconds to whole seconds.
 */
package com.obvitro.llaves.core.kdbx

fun epochSeconds(): Long = System.currentTimeMillis() / 1000
