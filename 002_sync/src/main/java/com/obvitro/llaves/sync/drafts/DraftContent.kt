/*
 * Gives the outcomes of reading a stored draft: an edit, whole vault changes, another key, or
 * damage.
 */
package com.obvitro.llaves.sync.drafts

import com.obvitro.llaves.core.model.KdbxDatabase

/** Read-only view of a stored draft. */
sealed interface DraftContent {
    /**
     * savedAtUnix is the time the draft was written, shown alongside the edit.
     */
    data class Edit(val draft: EditDraft, val savedAtUnix: Long) : DraftContent

    data class VaultChanges(val database: KdbxDatabase, val savedAtUnix: Long) : DraftContent

    /** Encrypted under another key. */
    data object WrongKey : DraftContent

    /** The draft could not be read. */
    data object Damaged : DraftContent
}
