package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/** Result of copying entries or a group into another database. */
data class VaultTransferResult(
    val database: KdbxDatabase,
    /** New uuids of the copied root nodes (entries, or the copied group). */
    val newUuids: List<String>,
)
