/*
 * Holds one staged local edit of a vault entry and, at commit time, rebuilds the field payload by
 * three-way merging the user's form values against the form-open baseline and the live entry.
 * fieldsOn drives the merge: scalar fields go through pick, the expiry and icon pairs are each
 * decided as one unit, and custom fields are merged key by key. Equality covers every property,
 * with the icon bytes compared by content, while hashing uses the entry fields alone.
 */
package com.obvitro.llaves.sync.drafts

import com.obvitro.llaves.core.kdbx.EntryDraft
import com.obvitro.llaves.core.model.EntryField

/**
 * A staged LOCAL edit of one entry. [existingUuid] is null for a drafted-but-never-inserted
 * create; [groupUuid] is the group to insert into. [baseModifiedUnix] is the entry's
 * last-modified time when the form opened, the optimistic-conflict base. [attachments] is the
 * draft's full attachment rail AFTER staged add/remove; [iconPng] is the raw PNG bytes to stage
 * as a custom icon.
 */
class EntryEditDraft(
    val existingUuid: String?,
    val groupUuid: String?,
    val baseModifiedUnix: Long?,
    val fields: EntryDraft,
    val attachments: List<DraftAttachment> = emptyList(),
    val iconPng: ByteArray? = null,
    val iconName: String = "",
    val historyDeletes: List<Int> = emptyList(),
    /** Staged "Clear history". */
    val clearHistory: Boolean = false,
    /** Form-open baseline: commit replays the draft's *changes* onto current values. */
    val base: EntryDraft? = null,
) : EditDraft {
    /**
     * The field payload committed to core: fields the user touched apply verbatim; untouched
     * fields take [current]'s values, the live vault's state at commit time. When the same
     * field diverged from base on both sides, the user's choice wins. Without a baseline
     * (`base == null`), fields pass through verbatim.
     */
    fun fieldsOn(current: EntryDraft): EntryDraft {
        // With no baseline there is nothing to diff against, so the typed values are committed as
        // they stand and current is ignored.
        val baseline = base ?: return fields
        // Expiry is one logical setting spread over two fields: treat it atomically, so
        // when `expires` flips the instant rides along as a change.
        val expiryChanged = fields.expires != baseline.expires ||
            (fields.expires && fields.expiryUnix != baseline.expiryUnix)
        // Same atomicity for the icon pair: one choice, one winner.
        val iconChanged = fields.iconId != baseline.iconId ||
            fields.customIconUuid != baseline.customIconUuid
        // CustomFields merge item-by-item by key.
        val mineByKey = fields.customFields.associateBy { it.key }
        // associateBy keeps the last item for a repeated key, so duplicate keys collapse to one
        // entry in each map.
        val baseByKey = baseline.customFields.associateBy { it.key }
        // Keys missing from current, such as fields removed live since the form opened, produce
        // null lookups here.
        val currentByKey = current.customFields.associateBy { it.key }
        // A user-deleted key has mine null and base non-null, so they differ, mine's null is
        // chosen, and mapNotNull drops the key. A key added live has mine and base both null, so
        // the current item is kept. A key untouched by the user but removed live resolves to
        // current's null and is dropped. Current's keys come first, then keys new in the draft.
        val mergedFields = (currentByKey.keys + mineByKey.keys).mapNotNull { key ->
            // The user didn't diverge from base → the live entry wins; otherwise → mine.
            if (mineByKey[key] == baseByKey[key]) currentByKey[key] else mineByKey[key]
        }
        // copy keeps every property the merge does not name as the draft's own. For example, with
        // a base title "A", a user title "B" and a live title "C", the result is "B"; had the user
        // left it at "A", the result would be "C".
        return fields.copy(
            title = pick(fields.title, current.title, baseline.title),
            username = pick(fields.username, current.username, baseline.username),
            password = pick(fields.password, current.password, baseline.password),
            url = pick(fields.url, current.url, baseline.url),
            notes = pick(fields.notes, current.notes, baseline.notes),
            tags = pick(fields.tags, current.tags, baseline.tags),
            customFields = mergedFields,
            expires = if (expiryChanged) fields.expires else current.expires,
            expiryUnix = if (expiryChanged) fields.expiryUnix else current.expiryUnix,
            iconId = if (iconChanged) fields.iconId else current.iconId,
            customIconUuid = if (iconChanged) fields.customIconUuid else current.customIconUuid,
            foregroundColor = pick(fields.foregroundColor, current.foregroundColor, baseline.foregroundColor),
            backgroundColor = pick(fields.backgroundColor, current.backgroundColor, baseline.backgroundColor),
            autoType = pick(fields.autoType, current.autoType, baseline.autoType),
            notesVisibility = pick(fields.notesVisibility, current.notesVisibility, baseline.notesVisibility),
        )
    }

    /** Three-way field merge: keep the live value unless the user diverged from base. */
    private fun <T> pick(mine: T, theirs: T, base: T): T = if (mine == base) theirs else mine

    // equals compares every property (iconPng by content); hashCode uses fields only.
    override fun equals(other: Any?): Boolean = other is EntryEditDraft &&
        existingUuid == other.existingUuid && groupUuid == other.groupUuid &&
        baseModifiedUnix == other.baseModifiedUnix && fields == other.fields &&
        attachments == other.attachments && iconPng.contentEquals(other.iconPng) &&
        iconName == other.iconName &&
        historyDeletes == other.historyDeletes &&
        clearHistory == other.clearHistory &&
        base == other.base
    /**
     * Drafts that are equal always have equal fields, so this stays consistent with equals. Drafts
     * that differ only in attachments or icon still share a hash.
     */
    override fun hashCode(): Int = fields.hashCode()
    override fun toString(): String = "EntryEditDraft(existing=$existingUuid)"
}
