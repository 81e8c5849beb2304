/*
 * Wraps vault edits in a copy-on-write pattern. Each method stops early when the database has no
 * source. Otherwise it builds a working database whose source is a deep copy, passes it to one
 * helper object (EntryEdits, GroupEdits, EntryClone, VaultEdits or HistoryEdits), and maps an
 * identity-equal result back to the caller's instance. Helpers only ever see the working copy, so
 * the input database stays intact even if a helper throws partway through. Cross-vault transfers
 * go straight to VaultTransfer without this wrapping, and the custom-icon methods return a pair
 * that carries the icon uuid.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * The value of the entry's field named [key], or null if it has none.
 */
fun Entry.fieldValue(key: String): String? = field(key)

/**
 * Edit operations on an open (unlocked) vault. Each one deep-copies the source, applies the edit to the copy and
 * returns the updated database; when the edit hands back the working copy itself, the original database is returned.
 * The original database is never mutated, and a database without a source comes back unchanged.
 */
object KdbxEdit {

    /** Add an entry under [groupUuid]. */
    fun addEntry(
        database: KdbxDatabase,
        groupUuid: String,
        title: String,
        username: String,
        password: String,
        url: String = "",
    ): KdbxDatabase {
        // Without a source there is nothing to edit, so the input instance comes back as is and no
        // copy is made.
        val source = database.source ?: return database
        // Only source is replaced here; the other properties of the database are carried over into
        // the working instance.
        val working = database.copy(source = source.deepCopy())
        // The helper may return working itself or a different database, and only the identity test
        // below tells the two apart.
        val result = EntryEdits.addEntry(working, groupUuid, title, username, password, url)
        // This is a reference (===) comparison, not equals. When working comes back, the discarded
        // copy is swapped for the caller's own instance. A no-op edit therefore yields exactly the
        // object passed in, and a reference check on the result shows whether anything changed.
        return if (result === working) database else result
    }

    /** Add a sub-group named [name] under [parentGroupUuid]. */
    fun addGroup(
        database: KdbxDatabase,
        parentGroupUuid: String,
        name: String,
        notes: String = "",
        iconId: Int = GROUP_DEFAULT_ICON,
    ): KdbxDatabase {
        // Same guard as addEntry; the iconId default of 48 is passed through unchanged.
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // Neither name nor notes is trimmed or checked here; GroupEdits receives them exactly as
        // given.
        val result = GroupEdits.addGroup(working, parentGroupUuid, name, notes, iconId)
        return if (result === working) database else result
    }

    /** Rename the group identified by [groupUuid] to [name]. */
    fun renameGroup(database: KdbxDatabase, groupUuid: String, name: String): KdbxDatabase =
        editGroup(database, groupUuid, name = name)

    /**
     * Edit the group identified by [groupUuid]; a `null` argument leaves that field as it is. The two nullable-bool
     * fields are passed as a [TriState].
     */
    fun editGroup(
        database: KdbxDatabase,
        groupUuid: String,
        name: String? = null,
        notes: String? = null,
        iconId: Int? = null,
        defaultAutoTypeSequence: String? = null,
        enableAutoType: TriState? = null,
        customIconUuid: String? = null,
        enableSearching: TriState? = null,
    ): KdbxDatabase {
        // renameGroup lands here with only name set, so every other argument is null and its field
        // is left as it is.
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // All nine edit arguments are passed by position, so their order must match
        // GroupEdits.editGroup's parameter order. Swapping two String? arguments, such as notes
        // and defaultAutoTypeSequence, would still compile and would write the wrong field.
        val result = GroupEdits.editGroup(
            working,
            groupUuid,
            name,
            notes,
            iconId,
            defaultAutoTypeSequence,
            enableAutoType,
            customIconUuid,
            enableSearching,
        )
        // A TriState argument separates the two meanings of null: a null TriState means leave the
        // field alone, while TriState(null) explicitly sets the field to null, which a plain
        // Boolean? parameter could not express.
        return if (result === working) database else result
    }

    /** Delete the group identified by [groupUuid]. */
    fun deleteGroup(database: KdbxDatabase, groupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // This is the non-permanent delete; deleteGroupPermanently below calls a separate
        // GroupEdits method but uses the same copy-and-identity wrapping.
        val result = GroupEdits.deleteGroup(working, groupUuid)
        return if (result === working) database else result
    }

    /** Delete the group [groupUuid] permanently. */
    fun deleteGroupPermanently(database: KdbxDatabase, groupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        val result = GroupEdits.deleteGroupPermanently(working, groupUuid)
        return if (result === working) database else result
    }

    /** Empty the recycle bin. */
    fun emptyRecycleBin(database: KdbxDatabase): KdbxDatabase {
        // No uuid is given, so the helper receives the whole working copy and decides on its own
        // what to remove.
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        val result = GroupEdits.emptyRecycleBin(working)
        return if (result === working) database else result
    }

    /** Clone the group [groupUuid], with [nameSuffix] added to the copy's name. */
    fun cloneGroup(
        database: KdbxDatabase,
        groupUuid: String,
        nameSuffix: String = " - Copy",
    ): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // nameSuffix only affects the copy's name; the group being cloned keeps its name.
        val result = GroupEdits.cloneGroup(working, groupUuid, nameSuffix)
        return if (result === working) database else result
    }

    /** A nullable-bool field value for [editGroup]: set ([value]`=true`), clear (`false`) or null. */
    data class TriState(val value: Boolean?)

    /** Clone entry [entryUuid] per [options]. */
    fun cloneEntry(
        database: KdbxDatabase,
        entryUuid: String,
        options: CloneOptions = CloneOptions(),
    ): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        /**
         * Entry cloning goes through EntryClone rather than EntryEdits, but its result is handled
         * the same way.
         */
        val result = EntryClone.cloneEntry(working, entryUuid, options)
        return if (result === working) database else result
    }

    /** Move group [groupUuid] relative to reference group [referenceUuid], per [drop]. */
    fun moveGroup(database: KdbxDatabase, groupUuid: String, referenceUuid: String, drop: GroupDrop): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // drop decides where the group lands relative to referenceUuid; both uuids are looked up
        // in the working copy.
        val result = GroupEdits.moveGroup(working, groupUuid, referenceUuid, drop)
        return if (result === working) database else result
    }

    /** Move entry [entryUuid] into group [targetGroupUuid]. */
    fun moveEntry(database: KdbxDatabase, entryUuid: String, targetGroupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // The move stays inside this one database; there is no cross-vault move in this object,
        // only the copy methods below.
        val result = EntryEdits.moveEntry(working, entryUuid, targetGroupUuid)
        return if (result === working) database else result
    }

    /** Copy entry [entryUuid] into group [targetGroupUuid]. */
    fun copyEntry(database: KdbxDatabase, entryUuid: String, targetGroupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // This is a copy within the same vault; copying into another vault uses
        // copyEntriesToVault, which returns a VaultTransferResult instead of a database.
        val result = EntryEdits.copyEntry(working, entryUuid, targetGroupUuid)
        return if (result === working) database else result
    }

    /** Copy [entryUuids] from [from] into [into], landing under [targetGroupUuid]. */
    fun copyEntriesToVault(
        from: KdbxDatabase,
        entryUuids: List<String>,
        into: KdbxDatabase,
        targetGroupUuid: String,
    ): VaultTransferResult = VaultTransfer.copyEntries(from, entryUuids, into, targetGroupUuid)

    /** Copy group [groupUuid] from [from] into [into] as a child of [targetGroupUuid]. */
    fun copyGroupToVault(
        from: KdbxDatabase,
        groupUuid: String,
        into: KdbxDatabase,
        targetGroupUuid: String,
    ): VaultTransferResult = VaultTransfer.copyGroup(from, groupUuid, into, targetGroupUuid)

    /** Whether a group may be copied between vaults ([VaultTransfer.canTransferGroup]). */
    fun canTransferGroup(database: KdbxDatabase, groupUuid: String): Boolean =
        VaultTransfer.canTransferGroup(database, groupUuid)

    /** Sort the sub-groups of [groupUuid]. */
    fun sortGroups(database: KdbxDatabase, groupUuid: String, descending: Boolean): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // descending picks the sort direction, and only the sub-groups of groupUuid are sorted.
        val result = GroupEdits.sortGroups(working, groupUuid, descending)
        return if (result === working) database else result
    }

    /** Add binary [name] to entry [entryUuid]. */
    fun addAttachment(database: KdbxDatabase, entryUuid: String, name: String, data: ByteArray): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // data is handed to VaultEdits as the same array; this wrapper neither copies it nor
        // checks name for duplicates.
        val result = VaultEdits.addAttachment(working, entryUuid, name, data)
        return if (result === working) database else result
    }

    /** Remove binary [name] from entry [entryUuid]. */
    fun removeAttachment(database: KdbxDatabase, entryUuid: String, name: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // The binary is selected by its name on the entry, not by an index.
        val result = VaultEdits.removeAttachment(working, entryUuid, name)
        return if (result === working) database else result
    }

    /** Remove the attachment with reference [ref] from the entries' History. */
    fun removeAttachmentFromHistory(database: KdbxDatabase, ref: Int): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // ref is an Int reference, not an entry uuid, so this one call can affect History
        // snapshots across many entries.
        val result = VaultEdits.removeAttachmentFromHistory(working, ref)
        return if (result === working) database else result
    }

    /** Add/overwrite custom data `key=value`. */
    fun setCustomData(database: KdbxDatabase, key: String, value: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // Setting an existing key again overwrites its earlier value.
        val result = VaultEdits.setCustomData(working, key, value)
        return if (result === working) database else result
    }

    /**
     * Add custom-icon [pngData] under the trimmed [name], returning the updated database and the new icon's uuid.
     * A database without a source comes back unchanged with an empty uuid.
     */
    fun addCustomIcon(database: KdbxDatabase, pngData: ByteArray, name: String = ""): Pair<KdbxDatabase, String> {
        // With no source, the caller gets the same instance back paired with an empty uuid, and
        // that empty string is the only sign that no icon was added.
        val source = database.source ?: return database to ""
        // Unlike the other edits, there is no identity test: whatever VaultEdits returns is passed
        // on. The name is trimmed before it gets there, so "  Bank " is stored as "Bank".
        return VaultEdits.addCustomIcon(database.copy(source = source.deepCopy()), pngData, name.trim())
    }

    /**
     * Reuse a vault icon whose image is byte-identical to [pngData], else ([addCustomIcon]) add it, returning the db and
     * the icon uuid. When reusing, a non-empty trimmed [name] is applied to a match that has no name yet.
     */
    fun addOrReuseCustomIcon(database: KdbxDatabase, pngData: ByteArray, name: String = ""): Pair<KdbxDatabase, String> {
        // Icons are matched on image bytes with contentEquals, not by reference or name. If
        // several icons share the same bytes, the first one in customIcons() order wins.
        val match = database.customIcons().firstOrNull { it.data.contentEquals(pngData) }
        // When nothing matches, this falls through to addCustomIcon, which does its own trimming
        // and source check.
        if (match == null) return addCustomIcon(database, pngData, name)
        // source is needed only for renaming, so a matched icon's uuid is still returned when
        // source is null, unlike addCustomIcon's empty uuid.
        val source = database.source
        val wanted = name.trim()
        // The icon is renamed only when all three conditions hold: the trimmed name is non-empty,
        // the match has no name, and there is a source to copy. An existing name is never
        // overwritten, so passing Work for an icon already named Home keeps Home.
        return if (wanted.isNotEmpty() && match.name.isEmpty() && source != null) {
            val working = database.copy(source = source.deepCopy())
            // Only this branch makes a copy, and nameCustomIcon's result is returned without an
            // identity check.
            VaultEdits.nameCustomIcon(working, match.uuid, wanted) to match.uuid
        } else database to match.uuid
    }

    /**
     * Update the entry identified by [entryUuid] from [draft].
     *
     * @param snapshotHistory take a History snapshot first (default true).
     */
    fun updateEntry(
        database: KdbxDatabase,
        entryUuid: String,
        draft: EntryDraft,
        snapshotHistory: Boolean = true,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // snapshotHistory is forwarded as given; with the default of true, the helper is asked to
        // take a History snapshot before applying draft.
        val result = EntryEdits.updateEntry(working, entryUuid, draft, snapshotHistory)
        return if (result === working) database else result
    }

    /** Create an entry in [groupUuid] from [draft]. */
    fun createEntry(database: KdbxDatabase, groupUuid: String, draft: EntryDraft): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // This takes a whole EntryDraft, where addEntry takes separate title, username, password
        // and url strings.
        val result = EntryEdits.createEntry(working, groupUuid, draft)
        return if (result === working) database else result
    }

    /** Set one field of the entry identified by [entryUuid]. */
    fun setEntryField(
        database: KdbxDatabase,
        entryUuid: String,
        key: String,
        value: String,
        protected: Boolean,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // Only the single field key is written, and the protected flag travels with its value.
        val result = EntryEdits.setEntryField(working, entryUuid, key, value, protected)
        return if (result === working) database else result
    }

    /** Remove [tag] from the entries. */
    fun removeTag(database: KdbxDatabase, tag: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // Only a tag is given, so the edit applies across the entries of the whole working copy
        // rather than to one entry.
        val result = EntryEdits.removeTag(working, tag)
        return if (result === working) database else result
    }

    /** Enable or disable the password-quality check of entry [entryUuid]. */
    fun setQualityCheck(database: KdbxDatabase, entryUuid: String, enabled: Boolean): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // This call only toggles the entry's quality-check flag and does not take a History
        // snapshot the way updateEntry does.
        val result = EntryEdits.setQualityCheck(working, entryUuid, enabled)
        return if (result === working) database else result
    }

    /** Delete the entry [entryUuid]. */
    fun deleteEntry(database: KdbxDatabase, entryUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // This is the non-permanent delete; deleteEntryPermanently below calls a separate
        // EntryEdits method with the same wrapping.
        val result = EntryEdits.deleteEntry(working, entryUuid)
        return if (result === working) database else result
    }

    /** Delete the entry [entryUuid] permanently. */
    fun deleteEntryPermanently(database: KdbxDatabase, entryUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        val result = EntryEdits.deleteEntryPermanently(working, entryUuid)
        return if (result === working) database else result
    }

    /** Restore the History snapshot at [historyIndex] of entry [entryUuid]. */
    fun restoreHistoryEntry(database: KdbxDatabase, entryUuid: String, historyIndex: Int): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // historyIndex is a position in the entry's History, and handling of an out-of-range index
        // is left to HistoryEdits.
        val result = HistoryEdits.restoreHistoryEntry(working, entryUuid, historyIndex)
        return if (result === working) database else result
    }

    /** Delete the History snapshot at [historyIndex] of entry [entryUuid]. */
    fun deleteHistoryEntry(database: KdbxDatabase, entryUuid: String, historyIndex: Int): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // This removes one snapshot by position; deleteAllHistory below clears them all at once.
        val result = HistoryEdits.deleteHistoryEntry(working, entryUuid, historyIndex)
        return if (result === working) database else result
    }

    /** Delete every History snapshot of [entryUuid]. */
    fun deleteAllHistory(database: KdbxDatabase, entryUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val working = database.copy(source = source.deepCopy())
        // The whole History of one entry is cleared in a single call instead of one
        // deleteHistoryEntry call per index.
        val result = HistoryEdits.deleteAllHistory(working, entryUuid)
        return if (result === working) database else result
    }
}
