/*
 * Sealed marker for edit drafts, so implementors must share this module and package.
 */
package com.obvitro.llaves.sync.drafts

sealed interface EditDraft
