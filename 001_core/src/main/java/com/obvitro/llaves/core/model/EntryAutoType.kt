package com.obvitro.llaves.core.model

/** KeePass per-entry AutoType settings. */
public data class EntryAutoType(
    val enabled: Boolean = true,
    val defaultSequence: String = "",
    val associations: List<AutoTypeAssociation> = emptyList(),
)
