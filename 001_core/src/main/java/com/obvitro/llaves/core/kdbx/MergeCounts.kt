/*
 * Mutable running tallies of added and updated entries, both starting at zero.
 */
package com.obvitro.llaves.core.kdbx

internal class MergeCounts(var added: Int = 0, var updated: Int = 0)
