/*
 * Holds one section of pending draft changes, with its rows and entry details.
 */
package com.obvitro.llaves.sync.drafts

/**
 * Only kind and title are required; the rest default to false, null or empty.
 */
data class DraftSection(
    val kind: DraftSectionKind,
    val title: String,
    val rows: List<DraftChangeRow> = emptyList(),
    val changedElsewhere: Boolean = false,
    val targetGone: Boolean = false,
    val inRecycleBin: Boolean = false,
    val uuid: String? = null,
    val group: String = "",
    val username: String = "",
    val notes: String = "",
)
