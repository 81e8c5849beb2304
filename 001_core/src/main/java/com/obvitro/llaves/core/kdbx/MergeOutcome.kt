/*
 * Wraps a merge either as its result or as the KdbxError that stopped it.
 */
package com.obvitro.llaves.core.kdbx

/** Result of a file merge: on success the merge [MergeResult], on failure [Failure.error]. */
sealed interface MergeOutcome {
    data class Success(val result: MergeResult) : MergeOutcome
    data class Failure(val error: KdbxError) : MergeOutcome
}
