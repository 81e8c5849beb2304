/*
 * Decides, from each snapshot the editor hands over, whether to write the draft, delete it or do
 * nothing. next compares the snapshot with the one seen just before and with the one believed
 * stored, and saveFailed, markSaved and reset adjust that belief.
 */
package com.obvitro.llaves.sync.drafts

/**
 * When the open editor's work must be written down, and when it must be
 * taken back out.
 *
 * A draft is written when the same changed draft is seen twice in a row:
 * two copies of one state mean the person stopped, so the work is written
 * once instead of on every change.
 *
 * When there is no draft or nothing is modified any more, a draft believed
 * to be stored is taken back out.
 *
 * The screen reports how a write went: [saveFailed] drops the belief that
 * the draft is stored, [markSaved] sets it.
 */
class DraftAutosavePolicy {
    enum class Action {
        /** Nothing to do. */
        NONE,

        /** Write this draft. */
        SAVE,

        /** Delete the stored draft. */
        DELETE,
    }

    /**
     * The last changed snapshot seen, so a repeat can be detected.
     */
    private var previous: EditDraft? = null
    /**
     * The draft believed stored; next sets it before the write's outcome is known.
     */
    private var saved: EditDraft? = null

    /**
     * What the editor should do right after it hands over its state.
     * [modified] tells whether the editor holds changes at all.
     */
    fun next(snapshot: EditDraft?, modified: Boolean): Action {
        // Clearing previous means a later change must again be seen twice before a write.
        if (snapshot == null || !modified) {
            previous = null
            return if (saved != null) {
                saved = null
                Action.DELETE
            } else {
                Action.NONE
            }
        }
        // For example, with snapshots A then A, the first call returns NONE and the second returns
        // SAVE.
        if (snapshot != previous) {
            previous = snapshot
            return Action.NONE
        }
        // A third A in a row returns NONE, because it is already believed stored.
        if (snapshot == saved) return Action.NONE
        saved = snapshot
        return Action.SAVE
    }

    /**
     * The write failed: the draft is no longer believed to be stored, so the
     * same draft is written again the next time it is seen twice.
     */
    fun saveFailed() {
        saved = null
    }

    /** The write succeeded: [draft] is now the stored draft. */
    fun markSaved(draft: EditDraft?) {
        saved = draft
        // Setting previous as well means the next identical snapshot goes straight to the saved
        // check instead of waiting for a repeat.
        previous = draft
    }

    /** Forget everything seen and saved. */
    fun reset() {
        previous = null
        saved = null
    }
}
