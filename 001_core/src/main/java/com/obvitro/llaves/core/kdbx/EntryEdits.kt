/*
 * Edits entries by changing the KDBX XML tree reachable from `database.source` and returning the
 * result of `rebuild`. Every public operation follows the same order: it resolves the source, then
 * the root group node, then the target entry or group node, and returns the input database
 * unchanged if any lookup fails. Only after that does it change nodes in place, bump the relevant
 * timestamps, and call `rebuild`. The private helpers `applyDraft`, `upsertString`, `applyExpiry`
 * and `applyAutoType` do the field-level writes. They only mutate nodes and leave timestamp bumps
 * and the rebuild to the caller.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryAutoType
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.NotesVisibility
import com.obvitro.llaves.core.model.Tags
import com.obvitro.llaves.core.util.hexToBytes
import kotlin.io.encoding.Base64

/**
 * Edit entries in place within a [KdbxDatabase]'s KDBX XML tree, producing a new
 * database rebuilt from the edited [KdbxDatabase.source].
 */
object EntryEdits {

    /**
     * Set one string field on an entry and bump its `LastModificationTime`.
     * Returns [database] unchanged if the source or entry can't be resolved.
     */
    fun setEntryField(
        database: KdbxDatabase,
        entryUuid: String,
        key: String,
        value: String,
        isProtected: Boolean,
    ): KdbxDatabase {
        // A database with no source has no XML tree to edit, so it goes back as-is. The same
        // applies to the following guards for a missing root group or an unknown entry UUID.
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val entryNode = findEntryNode(root, entryUuid) ?: return database

        // If no `<String>` with this key exists, `upsertString` appends a new one, so an unknown
        // key adds a field instead of failing.
        upsertString(source, entryNode, key, value, isProtected)
        // The timestamp is bumped without comparing old and new values, so writing an identical
        // value still changes `LastModificationTime`.
        touchModified(entryNode)
        return rebuild(database, source)
    }

    /**
     * Batch update of standard fields + tags + icon + colours + custom icon + expiry
     * + auto-type + notes visibility from [draft]. Bumps `LastModificationTime`.
     *
     * When [snapshotHistory] is true, the entry's current state is archived into its
     * history BEFORE applying [draft].
     */
    fun updateEntry(
        database: KdbxDatabase,
        entryUuid: String,
        draft: EntryDraft,
        snapshotHistory: Boolean,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val entryNode = findEntryNode(root, entryUuid) ?: return database

        // Save-without-changes no-op: if the draft is identical to what's already
        // materialised, don't rewrite the node, bump the timestamp, or snapshot history.
        val current = database.root.allEntries().firstOrNull { it.uuid == entryUuid }
        if (current != null && EntryDraft.of(current) == draft) return database

        // The snapshot must be taken before `applyDraft` so the history holds the pre-edit values.
        // Taking it afterwards would archive the new state.
        if (snapshotHistory) HistoryEdits.snapshotToHistory(source, entryNode)
        applyDraft(source, entryNode, draft)
        touchModified(entryNode)
        return rebuild(database, source)
    }

    /**
     * Create a brand-new entry with the full field set [draft] in group [groupUuid].
     * The structural `updateEntry` counterpart to [addEntry], so a new entry honours
     * tags, icon, colours, custom icon, expiry and notes visibility, not just the four
     * basic fields. New UUID, current times. No history snapshot (the entry has none
     * to archive).
     */
    fun createEntry(
        database: KdbxDatabase,
        groupUuid: String,
        draft: EntryDraft,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val groupNode = findGroupNode(root, groupUuid) ?: return database

        // Builds a minimal skeleton with a UUID, icon 0 and a `Times` block. `applyDraft` then
        // adds the string fields and overwrites `IconID` with the draft's icon.
        val entryNode = element(
            "Entry",
            children = mutableListOf(
                element("UUID", newUuid()),
                element("IconID", ENTRY_DEFAULT_ICON.toString()),
                timesNode(),
            ),
        )
        // The node is filled completely while still detached. It is attached to the group only
        // afterwards, so the tree never holds a half-built entry.
        applyDraft(source, entryNode, draft)
        addEntryNode(groupNode, entryNode)
        return rebuild(database, source)
    }

    /**
     * Add a brand-new entry in group [groupUuid]: a fresh `<Entry>` with a new
     * UUID, default icon 0, timestamps set to now, [title]/[username]/[url] as
     * plain fields and [password] as a protected `Password`.
     */
    fun addEntry(
        database: KdbxDatabase,
        groupUuid: String,
        title: String,
        username: String,
        password: String,
        url: String,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val groupNode = findGroupNode(root, groupUuid) ?: return database

        // The password starts with an empty value. The real text is written afterwards through
        // `applyValue` so it is stored as a protected value rather than plain text.
        val passwordField = stringField("Password", "", protected = true)
        val entryNode = element(
            "Entry",
            children = mutableListOf(
                element("UUID", newUuid()),
                element("IconID", ENTRY_DEFAULT_ICON.toString()),
                timesNode(),
                stringField("Title", title, protected = false),
                stringField("UserName", username, protected = false),
                passwordField,
                stringField("URL", url, protected = false),
                stringField("Notes", "", protected = false),
            ),
        )

        // Set the Password value as a protected value.
        val passwordValue = passwordField.child("Value")!!
        // This relies on `stringField` always creating a `<Value>` child. The `!!` throws if it
        // does not.
        applyValue(source, passwordValue, password, protected = true)

        addEntryNode(groupNode, entryNode)
        return rebuild(database, source)
    }

    /**
     * Set or clear the per-entry `QualityCheck` ("Exclude from reports") flag.
     * Enabling REMOVES the element entirely; disabling writes `False`. Bumps
     * `LastModificationTime`.
     *
     * No-op (returns [database] unchanged) when the value already matches, so a
     * round-trip never churns the timestamp or swaps the document.
     */
    fun setQualityCheck(
        database: KdbxDatabase,
        entryUuid: String,
        enabled: Boolean,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val entryNode = findEntryNode(root, entryUuid) ?: return database
        // The current flag is read from the materialised model. If the model lacks this entry, the
        // call is a no-op even when the XML node was found.
        val entry = database.root.allEntries().firstOrNull { it.uuid == entryUuid }
            ?: return database
        if (entry.qualityCheck == enabled) return database

        // Direct child of <Entry> — NOT a <String>, so setOrRemoveChildText (unlike a
        // String field) fits. true→absent, false→"False".
        setOrRemoveChildText(entryNode, "QualityCheck", if (enabled) "" else "False")
        touchModified(entryNode)
        return rebuild(database, source)
    }

    /**
     * Remove [tag] (case-insensitive match) from every entry's `<Tags>`, bumping each
     * affected entry's `LastModificationTime`; an entry that ends up with no tags has
     * the `<Tags>` element removed entirely. Returns [database] unchanged when no entry
     * carried the tag.
     */
    fun removeTag(database: KdbxDatabase, tag: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        // The database is rebuilt only if at least one entry actually lost the tag. Otherwise the
        // original is returned untouched.
        var changed = false
        forEachEntryNode(root) { entryNode ->
            val tagsNode = entryNode.child("Tags") ?: return@forEachEntryNode
            // Every case-insensitive match is dropped, including duplicates. For example, tags
            // `a;Work;work` with `tag = "work"` leave `[a]`.
            val remaining = Tags.split(tagsNode.text).filterNot { it.equals(tag, ignoreCase = true) }
            val before = Tags.split(tagsNode.text).size
            // A change is detected by comparing list sizes. In the example above, `before` is 3
            // and `remaining` is 1, so the entry is rewritten. An entry without a match keeps its
            // timestamp.
            if (remaining.size == before) return@forEachEntryNode
            // When `remaining` is empty, the joined text is passed to `setOrRemoveChildText`,
            // which is how the `<Tags>` element gets removed.
            setOrRemoveChildText(entryNode, "Tags", Tags.join(remaining))
            touchModified(entryNode)
            changed = true
        }
        return if (changed) rebuild(database, source) else database
    }

    /** Depth-first visit of every `<Entry>` node in [group] and all descendants. */
    private fun forEachEntryNode(group: XmlNode, action: (XmlNode) -> Unit) {
        // A group's own entries are visited before its subgroups. Recursion depth equals the group
        // nesting depth.
        group.childrenNamed("Entry").forEach(action)
        group.childrenNamed("Group").forEach { forEachEntryNode(it, action) }
    }

    /**
     * Delete an entry: if the vault has a recycle bin and the entry isn't already
     * in it, MOVE it there (bump `LocationChanged`); otherwise purge it.
     */
    fun deleteEntry(
        database: KdbxDatabase,
        entryUuid: String,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        // The parent group is needed, not just the entry, because both moving and purging remove
        // the node from the parent's child list.
        val parent = findEntryParentNode(root, entryUuid) ?: return database
        val entryNode = parent.childrenNamed("Entry").firstOrNull { uuidHexOrNull(it) == entryUuid }
            ?: return database

        // The recycle bin group is resolved only on the move path. An entry whose parent is
        // already in the bin falls through to a purge.
        if (recycleBinEnabled(source) && !isInRecycleBin(source, root, parent)) {
            val bin = recycleBinGroup(source, root)
            // The entry is detached before being added to the bin so the same node never sits in
            // two parents' child lists.
            parent.children.remove(entryNode)
            addEntryNode(bin, entryNode)
            touchLocationChanged(entryNode)
        } else {
            purge(source, parent, entryNode)
        }
        return rebuild(database, source)
    }

    /** Permanently delete an entry (always purge — used for recycle-bin contents). */
    fun deleteEntryPermanently(
        database: KdbxDatabase,
        entryUuid: String,
    ): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val parent = findEntryParentNode(root, entryUuid) ?: return database
        val entryNode = parent.childrenNamed("Entry").firstOrNull { uuidHexOrNull(it) == entryUuid }
            ?: return database
        // The recycle bin is ignored here. The entry is always purged from its parent, wherever it
        // is.
        purge(source, parent, entryNode)
        return rebuild(database, source)
    }

    /**
     * Move an entry to [targetGroupUuid], bumping `LocationChanged`. The source
     * group's `LastModificationTime` is NOT touched — only the entry's
     * `LocationChanged`. Returns [database] unchanged for an unknown entry/target or
     * a same-group move.
     */
    fun moveEntry(database: KdbxDatabase, entryUuid: String, targetGroupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val parent = findEntryParentNode(root, entryUuid) ?: return database
        val entryNode = parent.childrenNamed("Entry").firstOrNull { uuidHexOrNull(it) == entryUuid }
            ?: return database
        val target = findGroupNode(root, targetGroupUuid) ?: return database
        // The groups are compared by node identity. A same-group move returns early without
        // bumping `LocationChanged`.
        if (parent === target) return database

        // The node is removed before it is re-added, as in `deleteEntry`, so it has exactly one
        // parent afterwards.
        parent.children.remove(entryNode)
        addEntryNode(target, entryNode)
        touchLocationChanged(entryNode)
        return rebuild(database, source)
    }

    /**
     * Duplicate an entry into group [targetGroupUuid]: deep-copy the `<Entry>`
     * subtree, give the copy fresh UUIDs, and set its `Creation`/`LastModification`/
     * `LastAccess`/`LocationChanged` times to now.
     */
    fun copyEntry(database: KdbxDatabase, entryUuid: String, targetGroupUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val original = findEntryNode(root, entryUuid) ?: return database
        val target = findGroupNode(root, targetGroupUuid) ?: return database

        // A deep copy leaves the original subtree untouched. New UUIDs stop the copy and the
        // original from matching the same lookup.
        val copy = deepCopyNode(original, source)
        freshUuids(copy)

        // New creation/access/modification/location times.
        val now = nowKdbxTime()
        copy.child("Times")?.let { times ->
            for (name in listOf("CreationTime", "LastModificationTime", "LastAccessTime", "LocationChanged")) {
                times.child(name)?.text = now
            }
        }

        addEntryNode(target, copy)
        return rebuild(database, source)
    }

    // ——————————————————————————————————— helpers ———————————————————————————————————

    /**
     * Apply a full [EntryDraft] to an `<Entry>` node: replace the set of string
     * fields with the draft's (dropping any `<String>` whose key is absent from the
     * draft along with its protected plaintext), then write icon, tags, colours,
     * custom-icon UUID (base64), expiry, auto-type and notes visibility. Caller bumps
     * `LastModificationTime`.
     */
    private fun applyDraft(source: KdbxSource, entryNode: XmlNode, draft: EntryDraft) {
        // Each entry in the list is key to (value, protected). `Notes` is protected only when its
        // visibility is `HIDDEN`.
        val desiredFields = buildList {
            add("Title" to (draft.title to false))
            add("UserName" to (draft.username to false))
            add("Password" to (draft.password to true))
            add("URL" to (draft.url to false))
            add("Notes" to (draft.notes to (draft.notesVisibility == NotesVisibility.HIDDEN)))
            for (f in draft.customFields) {
                // Blank keys and standard keys are skipped. So a custom field named `Password`
                // cannot override or duplicate the standard password set above.
                if (f.key.isBlank() || f.key in Entry.STANDARD_KEYS) continue
                add(f.key to (f.value to f.protected))
            }
        }
        val desiredKeys = desiredFields.map { it.first }.toSet()

        // Drop fields the draft no longer lists.
        entryNode.children.removeAll { node ->
            if (node.name != "String") return@removeAll false
            // A `<String>` with no `<Key>` is kept. Only keyed fields missing from the draft are
            // dropped, and their protected plaintext is released before the node leaves the list.
            val key = node.child("Key")?.text
            val drop = key != null && key !in desiredKeys
            if (drop) dropProtectedPlaintext(source, node)
            drop
        }

        // Existing `<String>` nodes keep their position and get new values. Keys seen for the
        // first time are appended in `desiredFields` order.
        for ((key, vp) in desiredFields) {
            val (value, protected) = vp
            upsertString(source, entryNode, key, value, protected)
        }

        // `IconID` is always written. The optional elements below are removed when the draft value
        // is empty.
        setChildText(entryNode, "IconID", draft.iconId.toString())
        setOrRemoveChildText(entryNode, "Tags", draft.tags)
        setOrRemoveChildText(entryNode, "ForegroundColor", draft.foregroundColor)
        setOrRemoveChildText(entryNode, "BackgroundColor", draft.backgroundColor)
        // The hex UUID is converted to bytes and then Base64-encoded for storage. A null UUID
        // becomes an empty string, which removes `CustomIconUUID`.
        setOrRemoveChildText(
            entryNode,
            "CustomIconUUID",
            draft.customIconUuid?.let { Base64.encode(it.hexToBytes()) } ?: "",
        )
        applyExpiry(entryNode, draft.expires, draft.expiryUnix)
        // A null `autoType` leaves any existing `<AutoType>` element exactly as it was.
        draft.autoType?.let { applyAutoType(entryNode, it) }
        NotesVisibilityInfo.write(entryNode, draft.notesVisibility)
    }

    /**
     * Set a `<String>`'s `<Value>` to [value] (created if absent), applying it as a
     * protected value when [isProtected].
     */
    internal fun upsertString(
        source: KdbxSource,
        entryNode: XmlNode,
        key: String,
        value: String,
        isProtected: Boolean,
    ) {
        // Only the first `<String>` with a matching key is updated. Any later duplicates are left
        // untouched.
        val stringNode = entryNode.childrenNamed("String").firstOrNull { it.child("Key")?.text == key }
        val valueNode = stringNode?.child("Value") ?: run {
            // New field: append a fresh <String> and operate on its (empty) <Value>.
            val created = element(
                "String",
                children = mutableListOf(element("Key", key), element("Value")),
            )
            // The new `<String>` is appended at the end of the entry's children, after any
            // existing elements.
            entryNode.children.add(created)
            created.child("Value")!!
        }
        applyValue(source, valueNode, value, isProtected)
    }

    /**
     * Expiry: `<Expires>` always reflects [expires]; `<ExpiryTime>` is set whenever
     * [expiryUnix] is given. Without [expiryUnix] the stored `<ExpiryTime>` is left
     * as-is.
     */
    private fun applyExpiry(entryNode: XmlNode, expires: Boolean, expiryUnix: Long?) {
        // A `Times` block is created if it is missing, so expiry always has a place to be written.
        val times = entryNode.child("Times") ?: timesNode().also { entryNode.children.add(it) }
        setChildText(times, "Expires", if (expires) "True" else "False")
        // Passing null keeps any stored `ExpiryTime`. This lets the expiry flag be turned off and
        // back on without losing the date.
        if (expiryUnix != null) setChildText(times, "ExpiryTime", kdbxTime(expiryUnix))
    }

    /**
     * AutoType: write `<AutoType>` — `<Enabled>`, `<DataTransferObfuscation>`
     * (preserved/defaulted), `<DefaultSequence>`, and the window associations. If the
     * entry has no `<AutoType>` element it is created; window info is mirrored to
     * `AutoTypeWindowInfo`. Caller bumps `LastModificationTime`.
     */
    private fun applyAutoType(entryNode: XmlNode, autoType: EntryAutoType) {
        val autoNode = entryNode.child("AutoType") ?: element("AutoType").also { entryNode.children.add(it) }
        autoNode.children.removeAll { node ->
            node.name == "Enabled" || node.name == "DefaultSequence" || node.name == "Association"
        }
        // Both elements are inserted at index 0 in reverse order. That leaves `Enabled` first and
        // `DefaultSequence` second.
        autoNode.children.add(0, element("DefaultSequence", autoType.defaultSequence))
        autoNode.children.add(0, element("Enabled", if (autoType.enabled) "True" else "False"))
        if (autoNode.child("DataTransferObfuscation") == null) {
            autoNode.children.add(element("DataTransferObfuscation", "0"))
        }
        // Associations are appended after all other children, in the order given by `autoType`.
        for (assoc in autoType.associations) {
            autoNode.children.add(
                element(
                    "Association",
                    children = mutableListOf(
                        element("Window", assoc.window),
                        element("KeystrokeSequence", assoc.sequence),
                    ),
                ),
            )
        }
        // The same association list is passed on to `AutoTypeWindowInfo`, so its copy matches what
        // was written to `<AutoType>`.
        AutoTypeWindowInfo.write(entryNode, autoType.associations)
    }
}
