package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * Result of a merge: the merged [database], the counts of [added] and [updated]
 * entries, and whether anything [changed] (by default when any entry was added
 * or updated).
 */
data class MergeResult(
    val database: KdbxDatabase,
    val added: Int,
    val updated: Int,
    val changed: Boolean = added + updated > 0,
)
