/*
 * Holds the editable copy of an entry that an edit screen works on, built from a model Entry by
 * the companion factory. The five standard text fields are never null in a draft. Expiry time,
 * custom icon and Auto-Type stay nullable to mean that none is set. Every other field has a
 * default, so a draft for a new entry needs only the five strings.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryAutoType
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.core.model.NotesVisibility

/**
 * Editable snapshot of an entry's fields -- distinct from [Entry]: `Entry` is the full
 * model, `EntryDraft` is the editable surface a user changes when editing an entry.
 */
data class EntryDraft(
    val title: String,
    val username: String,
    val password: String,
    val url: String,
    val notes: String,
    /** The entry's tags as free text. */
    val tags: String = "",
    /** Whether the entry expires. Default false -> nothing expires. */
    val expires: Boolean = false,
    /** The entry's expiry time (seconds since the Unix epoch), or null when none is set. */
    val expiryUnix: Long? = null,
    /** KeePass's built-in icon index (0 = the default icon). */
    val iconId: Int = 0,
    /** The UUID of a custom icon, or null when the entry uses a built-in one. */
    val customIconUuid: String? = null,
    /** Optional per-entry foreground/background colours; empty when the entry has none. */
    val foregroundColor: String = "",
    val backgroundColor: String = "",
    /** The entry's custom fields beyond the standard Title/UserName/Password/URL/Notes. */
    val customFields: List<EntryField> = emptyList(),
    /** The entry's Auto-Type config, or null when the entry has none. */
    val autoType: EntryAutoType? = null,
    /** How the entry's notes are shown ([NotesVisibility]). */
    val notesVisibility: NotesVisibility = NotesVisibility.DEFAULT,
) {
    companion object {
        /**
         * Copies every field one-to-one, except that a null title, username, password, URL or
         * notes becomes an empty string, so an entry with no notes gives notes = "". The custom
         * field list is the same list object as the entry's and is not copied here.
         */
        fun of(entry: Entry): EntryDraft = EntryDraft(
            title = entry.title ?: "", username = entry.username ?: "", password = entry.password ?: "",
            url = entry.url ?: "", notes = entry.notes ?: "",
            tags = entry.tags,
            expires = entry.expires,
            expiryUnix = entry.expiryUnix,
            iconId = entry.iconId,
            customIconUuid = entry.customIconUuid,
            foregroundColor = entry.foregroundColor,
            backgroundColor = entry.backgroundColor,
            customFields = entry.customFields,
            autoType = entry.autoType,
            notesVisibility = entry.notesVisibility,
        )
    }
}
