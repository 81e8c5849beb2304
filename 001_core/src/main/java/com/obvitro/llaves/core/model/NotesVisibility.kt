/*
 * Resolves whether an entry's notes are hidden by combining its per-entry choice with the global
 * default passed to hides.
 */
package com.obvitro.llaves.core.model

/**
 * How one entry's Notes are shown: the global default, or a per-entry override.
 */
enum class NotesVisibility {
    /**
     * Defers to the global setting, which hides returns unchanged.
     */
    DEFAULT,

    /** Always hidden, whatever the global setting says. */
    HIDDEN,

    /** Always shown, even when notes are hidden by default. */
    SHOWN,
    ;

    /** Whether the notes are hidden, given the global default. */
    fun hides(hideNotesByDefault: Boolean): Boolean =
        when (this) {
            DEFAULT -> hideNotesByDefault
            HIDDEN -> true
            SHOWN -> false
        }
}
