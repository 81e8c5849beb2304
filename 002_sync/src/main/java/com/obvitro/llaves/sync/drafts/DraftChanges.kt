/*
 * Turns pending local changes into review sections of DraftChangeRow values, one section per
 * changed entry or group. of picks the comparison. An entry or group edit is compared field by
 * field with what is live in the current database. Vault changes are handled by merging the sealed
 * database into the current one in synchronize mode and comparing the two whole databases. Both
 * paths share entryRows, so one field change yields the same rows either way. The object keeps no
 * state, and every UUID lookup walks the whole group tree again.
 */
package com.obvitro.llaves.sync.drafts

import com.obvitro.llaves.core.kdbx.DeleteReferences
import com.obvitro.llaves.core.kdbx.EntryDraft
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.MergeMode
import com.obvitro.llaves.core.kdbx.merge
import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryAutoType
import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * The local pending changes, as sections for review.
 *
 * [forEntry]/[forGroup] compare a draft against the live DB. [forVault] compares the current
 * database with the result of merging the sealed file into it, computed with [mergeOf].
 */
object DraftChanges {

    /**
     * Any DraftContent other than an edit or vault changes produces no sections.
     */
    fun of(content: DraftContent, current: KdbxDatabase): List<DraftSection> = when (content) {
        is DraftContent.Edit -> when (val d = content.draft) {
            is EntryEditDraft -> forEntry(d, current)
            is GroupEditDraft -> forGroup(d, current)
        }
        is DraftContent.VaultChanges -> forVault(current, content.database)
        else -> emptyList()
    }

    /**
     * An edit of an entry against the live DB. Each field is diffed against what is live
     * now rebased onto the draft — see [EntryEditDraft.fieldsOn].
     */
    fun forEntry(
        draft: EntryEditDraft,
        current: KdbxDatabase,
    ): List<DraftSection> {
        // A null existingUuid means the draft creates a new entry, so no lookup is done and entry
        // stays null.
        val entry = draft.existingUuid?.let { uuid -> current.root.allEntries().find { it.uuid == uuid } }
        // The draft targeted an entry that is no longer in the database. It is then shown as a
        // NEW_ENTRY with targetGone set, because entry is null.
        val gone = draft.existingUuid != null && entry == null
        val live = entry?.let { EntryDraft.of(it) }
        // A new or vanished entry has no live copy to rebase onto, so the draft's own fields are
        // compared as they stand.
        val rebased = live?.let { draft.fieldsOn(it) } ?: draft.fields
        val rows = entryRows(live, rebased) + draftOnlyRows(draft, entry)
        // An edit of an existing entry with nothing different produces no section. A new entry
        // always produces one, even with no rows.
        if (entry != null && rows.isEmpty()) return emptyList()
        // The group path falls back in order: the name of the group holding the live entry, then
        // the name of the group the draft names, then an empty string.
        return listOf(
            DraftSection(
                kind = if (entry == null) DraftSectionKind.NEW_ENTRY else DraftSectionKind.EDITED_ENTRY,
                title = rebased.title,
                rows = rows,
                changedElsewhere = entry != null && entry.modifiedUnix != draft.baseModifiedUnix,
                targetGone = gone,
                inRecycleBin = entry != null && isInRecycleBin(current, entry.uuid),
                group = entry?.let { groupOf(current.root, it.uuid) }
                    ?: draft.groupUuid?.let { allGroups(current.root).find { g -> g.uuid == it }?.name }
                    ?: "",
            ),
        )
    }

    /**
     * Rows no field diff sees: attachments, the icon, the history purge. These are derived
     * from the draft itself.
     */
    private fun draftOnlyRows(
        draft: EntryEditDraft,
        entry: Entry?,
    ): List<DraftChangeRow> = buildList {
        // These are the attachment names of the live entry; a new entry has none.
        val liveNames = entry?.attachments.orEmpty().map { it.name }.toSet()
        // Only attachments carrying bytes are reported as added. Entries in the list without bytes
        // only mark names the draft keeps.
        draft.attachments.filter { it.bytes != null }.forEach {
            add(DraftChangeRow(DraftField.ATTACHMENT_ADDED, "", it.name, label = it.name))
        }
        // Removals are found only against a live entry. For example, live {a.pdf, b.png} with the
        // draft keeping a.pdf gives one ATTACHMENT_REMOVED row for b.png.
        if (entry != null) {
            val keeping = draft.attachments.map { it.name }.toSet()
            (liveNames - keeping).forEach {
                add(DraftChangeRow(DraftField.ATTACHMENT_REMOVED, it, "", label = it))
            }
        }
        // The new value of this row is the draft's iconName, and the old value is always empty.
        if (draft.iconPng != null) add(DraftChangeRow(DraftField.ICON, "", draft.iconName))
        // Clearing history and any number of single-version deletes together produce one HISTORY
        // row.
        if (draft.clearHistory || draft.historyDeletes.isNotEmpty()) {
            add(DraftChangeRow(DraftField.HISTORY, "", ""))
        }
    }

    /**
     * With live null, every text field is compared with the empty string, so a new entry lists
     * only the fields it fills in.
     */
    private fun entryRows(
        live: EntryDraft?,
        fields: EntryDraft,
    ): List<DraftChangeRow> = buildList {
        fun text(
            field: DraftField,
            a: String?,
            b: String,
            secret: Boolean = false,
        ) {
            // Only the live side is turned into an empty string, so a missing live value and an
            // empty draft value compare equal and give no row.
            val av = a.orEmpty()
            if (av != b) add(DraftChangeRow(field, av, b, secret = secret))
        }
        // An expiry time counts only while expires is set. An entry with expires false compares
        // like one with no expiry, whatever its expiryUnix holds.
        fun whenOf(d: EntryDraft?): Long? = d?.takeIf { it.expires }?.expiryUnix
        text(DraftField.TITLE, live?.title, fields.title)
        text(DraftField.USERNAME, live?.username, fields.username)
        text(DraftField.PASSWORD, live?.password, fields.password, secret = true)
        text(DraftField.URL, live?.url, fields.url)
        text(DraftField.NOTES, live?.notes, fields.notes)
        text(DraftField.TAGS, live?.tags, fields.tags)
        // For example, live expires=false against a draft with expires=true and expiryUnix 5000
        // gives an EXPIRY row from "" to "5000".
        if (whenOf(live) != whenOf(fields)) {
            add(
                DraftChangeRow(
                    DraftField.EXPIRY,
                    whenOf(live)?.toString().orEmpty(),
                    whenOf(fields)?.toString().orEmpty(),
                ),
            )
        }
        // An icon change is reported only for an existing entry, and the row carries no values.
        if (live != null && (live.iconId != fields.iconId || live.customIconUuid != fields.customIconUuid)) {
            add(DraftChangeRow(DraftField.ICON, "", ""))
        }
        // A missing live colour counts as empty, so a new entry with empty colours adds no COLOURS
        // row.
        if (live?.foregroundColor.orEmpty() != fields.foregroundColor ||
            live?.backgroundColor.orEmpty() != fields.backgroundColor
        ) {
            add(DraftChangeRow(DraftField.COLOURS, "", ""))
        }
        // Keys from both sides, so a custom field dropped by the draft still shows as a change.
        val liveCustom = live?.customFields.orEmpty().associateBy { it.key }
        val draftCustom = fields.customFields.associateBy { it.key }
        // The union of both key sets is iterated. A key only on one side gives a row with the
        // other side's value as an empty string.
        for (key in liveCustom.keys + draftCustom.keys) {
            val a = liveCustom[key]
            val b = draftCustom[key]
            // A change to the protected flag alone also gives a row. The row is marked secret if
            // either side is protected, so turning protection off still hides the old value.
            if (a?.value != b?.value || a?.protected != b?.protected) {
                add(
                    DraftChangeRow(
                        DraftField.CUSTOM,
                        a?.value.orEmpty(),
                        b?.value.orEmpty(),
                        secret = a?.protected == true || b?.protected == true,
                        label = key,
                    ),
                )
            }
        }
        // Both sides are normalised by autoTypeOf. A default auto-type on one side and none on the
        // other give no AUTO_TYPE row.
        if (autoTypeOf(live) != autoTypeOf(fields)) {
            add(DraftChangeRow(DraftField.AUTO_TYPE, "", ""))
        }
    }

    /**
     * The default auto-type (enabled, no sequence, no associations) is interpreted as absent —
     * it does not show up in the review.
     */
    private fun autoTypeOf(d: EntryDraft?): EntryAutoType? =
        d?.autoType?.takeIf { !it.enabled || it.defaultSequence.isNotEmpty() || it.associations.isNotEmpty() }

    /**
     * Compares a group edit with the live group. Name and notes are checked after rebasing, and
     * icon, auto-type and search settings are checked against the values the edit request opened
     * with.
     */
    fun forGroup(
        draft: GroupEditDraft,
        current: KdbxDatabase,
    ): List<DraftSection> {
        // opened holds the group's state when editing started; values holds the values the draft
        // sets.
        val opened = draft.request
        val values = draft.values
        // A null editingUuid means a new group, and the lookup is skipped.
        val group = opened.editingUuid?.let { uuid -> allGroups(current.root).find { it.uuid == uuid } }
        val gone = opened.editingUuid != null && group == null
        // Name and notes are compared against the live group rebased onto the draft.
        val live = group?.let { draft.valuesOn(it.name, it.notes) } ?: values
        val rows = buildList {
            // The old name is the live group's name if it still exists. If the group is gone, the
            // name it was opened with is used, and a new group has an empty old name.
            val oldName = group?.name ?: if (opened.editingUuid != null) opened.name else null
            if (oldName.orEmpty() != live.name) add(DraftChangeRow(DraftField.NAME, oldName.orEmpty(), live.name))
            // The old notes fall back to opened.notes for a new or vanished group.
            val oldNotes = group?.notes ?: opened.notes
            if (oldNotes != live.notes) add(DraftChangeRow(DraftField.NOTES, oldNotes, live.notes))
            // Any icon picked in the draft counts as a change, without comparing it to the group's
            // current icon.
            if (values.iconPng != null || values.iconStandard != null) {
                add(DraftChangeRow(DraftField.ICON, "", ""))
            }
            // Auto-type and search settings are compared with what the request opened with.
            if (values.sequence != opened.defaultAutoTypeSequence || values.enableAutoType != opened.enableAutoType) {
                add(DraftChangeRow(DraftField.AUTO_TYPE, "", ""))
            }
            if (values.enableSearching != opened.enableSearching) {
                add(DraftChangeRow(DraftField.SEARCHING, "", ""))
            }
        }
        // As with entries, an unchanged existing group produces no section, while a new group
        // always produces one.
        if (group != null && rows.isEmpty()) return emptyList()
        return listOf(
            DraftSection(
                kind = if (group == null) DraftSectionKind.NEW_GROUP else DraftSectionKind.EDITED_GROUP,
                title = live.name,
                rows = rows,
                // A group renamed since the draft was opened counts as stale.
                changedElsewhere = group != null && group.name != opened.name,
                targetGone = gone,
                inRecycleBin = false,
            ),
        )
    }

    /** The changes that merging the sealed file into the current database would make. */
    fun forVault(
        current: KdbxDatabase,
        sealed: KdbxDatabase,
    ): List<DraftSection> = diff(current, mergeOf(current, sealed))

    /** The sealed file merged over the current database in synchronize mode. */
    fun mergeOf(
        current: KdbxDatabase,
        sealed: KdbxDatabase,
    ): KdbxDatabase = Kdbx
        .merge(current, sealed, MergeMode.Synchronize)
        .database

    /**
     * The differences between two full databases, as sections. Entries and groups are
     * matched by UUID; within each entry, fields are compared with the same engine as a
     * local edit. A move is only reported when the entry has no other changed rows.
     */
    internal fun diff(
        live: KdbxDatabase,
        next: KdbxDatabase,
    ): List<DraftSection> = buildList {
        // associateBy keeps the last entry for a repeated UUID, so duplicates inside one database
        // collapse to one item.
        val old = live.root.allEntries().associateBy { it.uuid }
        val new = next.root.allEntries().associateBy { it.uuid }
        val oldGroups = allGroups(live.root).associateBy { it.uuid }
        val newGroups = allGroups(next.root).associateBy { it.uuid }

        for ((uuid, entry) in new) {
            val before = old[uuid]
            // An entry only in the merged database is reported with every non-empty field as a row
            // compared against nothing.
            if (before == null) {
                add(
                    DraftSection(
                        DraftSectionKind.NEW_ENTRY,
                        entry.title.orEmpty(),
                        entryRows(null, EntryDraft.of(entry)),
                        uuid = uuid,
                        group = groupOf(next.root, uuid).orEmpty(),
                        username = entry.username.orEmpty(),
                        notes = entry.notes.orEmpty(),
                    ),
                )
                continue
            }
            // Field rows are joined with attachment additions and removals, which are compared by
            // name.
            val fields = entryRows(EntryDraft.of(before), EntryDraft.of(entry)) +
                attachmentRows(before, entry)
            // The containing groups are compared by UUID, so a move into another group of the
            // same name still counts.
            val moved = holderOf(live.root, uuid)?.uuid != holderOf(next.root, uuid)?.uuid
            // Edited rows take priority. A moved entry that also changed reports only its field
            // rows, with no GROUP row.
            if (fields.isNotEmpty()) {
                add(
                    DraftSection(
                        DraftSectionKind.EDITED_ENTRY,
                        entry.title.orEmpty(),
                        fields,
                        uuid = uuid,
                        group = groupOf(next.root, uuid).orEmpty(),
                        username = entry.username.orEmpty(),
                        notes = entry.notes.orEmpty(),
                    ),
                )
            } else if (moved) {
                add(
                    DraftSection(
                        DraftSectionKind.MOVED_ENTRY,
                        entry.title.orEmpty(),
                        listOf(
                            DraftChangeRow(
                                DraftField.GROUP,
                                groupOf(live.root, uuid).orEmpty(),
                                groupOf(next.root, uuid).orEmpty(),
                            ),
                        ),
                        uuid = uuid,
                        group = groupOf(next.root, uuid).orEmpty(),
                        username = entry.username.orEmpty(),
                        notes = entry.notes.orEmpty(),
                    ),
                )
            }
        }
        // Entries present before the merge but absent after it become DELETED_ENTRY sections with
        // no rows.
        for (uuid in old.keys - new.keys) {
            // The removed entry's title, user and notes come from the old database.
            val entry = old.getValue(uuid)
            add(
                DraftSection(
                    DraftSectionKind.DELETED_ENTRY,
                    entry.title.orEmpty(),
                    uuid = uuid,
                    group = groupOf(live.root, uuid).orEmpty(),
                    username = entry.username.orEmpty(),
                    notes = entry.notes.orEmpty(),
                ),
            )
        }

        // At most one row is produced per group. A rename is reported ahead of a notes change, so
        // a group with both shows only the NAME row.
        for ((uuid, group) in newGroups) {
            val was = oldGroups[uuid]
            if (was == null) {
                // For group sections the group's UUID goes in the uuid field.
                add(DraftSection(DraftSectionKind.NEW_GROUP, group.name, uuid = uuid))
            } else if (was.name != group.name) {
                add(
                    DraftSection(
                        DraftSectionKind.EDITED_GROUP,
                        group.name,
                        listOf(DraftChangeRow(DraftField.NAME, was.name, group.name)),
                        uuid = uuid,
                    ),
                )
            } else if (was.notes != group.notes) {
                add(
                    DraftSection(
                        DraftSectionKind.EDITED_GROUP,
                        group.name,
                        listOf(DraftChangeRow(DraftField.NOTES, was.notes, group.notes)),
                        uuid = uuid,
                    ),
                )
            }
        }
        // Groups missing from the merged database are reported by their old name with no rows.
        for (uuid in oldGroups.keys - newGroups.keys) {
            add(DraftSection(DraftSectionKind.DELETED_GROUP, oldGroups.getValue(uuid).name, uuid = uuid))
        }
    }

    /** Attachments added and removed between two versions of an entry, by name. */
    private fun attachmentRows(
        before: Entry,
        after: Entry,
    ): List<DraftChangeRow> {
        // Only names are compared, so an attachment replaced under the same name produces no row.
        val old = before.attachments.map { it.name }.toSet()
        val new = after.attachments.map { it.name }.toSet()
        return (new - old).map { DraftChangeRow(DraftField.ATTACHMENT_ADDED, "", it, label = it) } +
            (old - new).map { DraftChangeRow(DraftField.ATTACHMENT_REMOVED, it, "", label = it) }
    }

    /** Whether the entry sits in the database's Recycle Bin. */
    private fun isInRecycleBin(
        db: KdbxDatabase,
        entryUuid: String,
    ): Boolean = entryUuid in DeleteReferences.entriesInRecycleBin(db)

    /**
     * Lists the group and all its descendants in depth-first order with the root first, so the
     * root group is included too.
     */
    private fun allGroups(group: Group): List<Group> = listOf(group) + group.groups.flatMap { allGroups(it) }

    /**
     * Returns the name of the first group in that order that directly holds the entry, or null if
     * no group does. Only the name is returned, not a full path.
     */
    private fun groupOf(
        root: Group,
        entryUuid: String,
    ): String? = holderOf(root, entryUuid)?.name

    /** The first group, in [allGroups] order, that directly holds the entry, or null. */
    private fun holderOf(root: Group, entryUuid: String): Group? =
        allGroups(root).find { g -> g.entries.any { it.uuid == entryUuid } }
}
