/*
 * Wraps a reader outcome as either a parsed database or a KdbxError.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

sealed interface KdbxResult {
    data class Success(
        val database: KdbxDatabase,
    ) : KdbxResult

    data class Failure(
        val error: KdbxError,
    ) : KdbxResult
}
