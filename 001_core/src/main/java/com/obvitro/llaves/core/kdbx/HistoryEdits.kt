/*
 * Keeps an entry's earlier versions in its History element and edits that list in place on the XML
 * tree held by the database's source. snapshotToHistory appends a copy of the live entry and then
 * calls trimHistory, which applies the item-count and size limits. Restore and the two deletes
 * find the entry by UUID and change the tree. They then call rebuild to produce the new database,
 * and they return the input unchanged when any lookup fails.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * History write path (KeePass `History/MaxItems|MaxSize`).
 *
 * Before a live entry is changed, a deep snapshot of its current state is pushed into `History`
 * (whose own nested `History` element is stripped so history never recurses), then the history
 * is trimmed to the policy from Meta. Edits rebuild the database through [rebuild].
 */
internal object HistoryEdits {

    /** Snapshot [entryNode]'s current state into History, then trim to the Meta policy. */
    fun snapshotToHistory(source: KdbxSource, entryNode: XmlNode) {
        // History is created only when first needed and appended after the entry's other children.
        val history = entryNode.child("History") ?: run {
            val h = element("History")
            entryNode.children += h
            h
        }
        val snapshot = deepCopyNode(entryNode, source)
        // The snapshot must not carry a nested History (or its protected strings) into the
        // history list.
        snapshot.children.firstOrNull { it.name == "History" }?.let {
            snapshot.children.remove(it)
            dropProtectedPlaintext(source, it)
        }
        // Snapshots go to the end of History, so the first Entry child is always the oldest
        // version, which the trimming relies on.
        history.children += snapshot
        trimHistory(source, entryNode, history)
    }

    /**
     * Enforce `MaxItems` (drop oldest versions) and `MaxSize` (drop the oldest versions once the
     * cumulative size exceeds the cap). A negative value disables either limit. Size accounting:
     * sum of `key + value` lengths of each version's strings, plus `size - 1` for each attachment
     * not already counted for the live entry or a newer version.
     */
    fun trimHistory(source: KdbxSource, entryNode: XmlNode, history: XmlNode) {
        val maxItems = historyMaxItems(source)
        if (maxItems >= 0) {
            // Removes from the front, so with maxItems 2 and four versions the two oldest go, and
            // maxItems 0 empties History.
            while (history.childrenNamed("Entry").size > maxItems) {
                val oldest = history.children.firstOrNull { it.name == "Entry" } ?: break
                history.children.remove(oldest)
                dropProtectedPlaintext(source, oldest)
            }
        }
        val maxSize = historyMaxSize(source)
        if (maxSize < 0) return

        val versions = history.childrenNamed("Entry")
        var usedBytes = 0L
        // Arrays compare by identity, so attachments are matched by content with contentEquals
        // rather than by set membership.
        val seenAttachments = ArrayList<ByteArray>()

        // Attachments of the entry not seen before; all of them are marked as seen afterwards.
        fun unseenAttachmentBytes(entry: XmlNode): List<ByteArray> =
            attachmentBytes(source, entry)
                .filter { value -> seenAttachments.none { it.contentEquals(value) } }
                .also { seenAttachments.addAll(it) }

        // Account the live entry's attachments as already-seen so history versions sharing them
        // are not double-counted.
        unseenAttachmentBytes(entryNode)

        // Newest first: once the running total exceeds the cap, this and every older version are
        // removed.
        for (version in versions.reversed()) {
            // Once the total has passed the cap it stops growing, so every older version is
            // removed too. For example, with a cap of 100 and newest-first sizes 40, 50 and 30,
            // the totals are 40 and 90, which are kept, then 120, and that version and all older
            // ones are dropped.
            if (usedBytes <= maxSize) {
                usedBytes += versionSize(source, version)
                // Each attachment not already counted for the live entry or a newer version adds
                // its length minus one.
                for (value in unseenAttachmentBytes(version)) usedBytes += value.size - 1
            }
            if (usedBytes > maxSize) {
                history.children.remove(version)
                dropProtectedPlaintext(source, version)
            }
        }
    }

    private fun versionSize(source: KdbxSource, version: XmlNode): Long {
        var bytes = 0L
        for (s in version.childrenNamed("String")) {
            val value = s.child("Value")
            // A protected value is read from the plaintext map keyed by its Value node, and
            // otherwise from the node text. A missing Value counts as zero. Lengths are counted in
            // UTF-16 chars, not encoded bytes.
            val text = value?.let { source.protectedPlaintext[it] ?: it.text } ?: ""
            val key = s.child("Key")?.text ?: ""
            bytes += key.length + text.length
        }
        return bytes
    }

    private fun attachmentBytes(source: KdbxSource, entry: XmlNode): List<ByteArray> =
        entry.childrenNamed("Binary").mapNotNull { b ->
            // Resolve by the binary's `Ref` index into the source's binaries.
            val ref = b.child("Value")?.attr("Ref")?.trim()?.toIntOrNull()
            // A Binary with no Ref, a non-numeric Ref or an index out of range contributes
            // nothing.
            ref?.let { source.binaries.getOrNull(it) }
        }

    /** KeePass "restore a previous version": the restored content becomes the live entry, and
     *  whatever was live is snapshotted first (so the operation is itself reversible). */
    fun restoreHistoryEntry(database: KdbxDatabase, entryUuid: String, historyIndex: Int): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val live = findEntryNode(root, entryUuid) ?: return database
        val history = live.child("History") ?: return database
        val version = history.childrenNamed("Entry").getOrNull(historyIndex) ?: return database

        // The chosen version is copied before the snapshot because trimming can remove it from
        // History, or shift its index, once the live state has been added.
        val restored = deepCopyNode(version, source)
        snapshotToHistory(source, live) // live -> History, trimmed to policy

        // Replace live content with the restored version, keeping its now-trimmed History.
        val replaced = live.children.filter { it.name != "History" }
        // Everything except History is removed, so the trimmed list survives the swap.
        live.children.removeAll { it.name != "History" }
        for (n in replaced) dropProtectedPlaintext(source, n)
        // Inserting at index 0 puts the restored fields ahead of History, which stays last.
        live.children.addAll(0, restored.children.filter { it.name != "History" })
        touchModified(live)

        return rebuild(database, source)
    }

    fun deleteHistoryEntry(database: KdbxDatabase, entryUuid: String, historyIndex: Int): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val live = findEntryNode(root, entryUuid) ?: return database
        val history = live.child("History") ?: return database
        // The index counts only Entry children of History, oldest first.
        val version = history.childrenNamed("Entry").getOrNull(historyIndex) ?: return database
        history.children.remove(version)
        dropProtectedPlaintext(source, version)
        return rebuild(database, source)
    }

    fun deleteAllHistory(database: KdbxDatabase, entryUuid: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val live = findEntryNode(root, entryUuid) ?: return database
        // The History element stays in place but is left empty.
        live.child("History")?.let { history ->
            for (n in history.children) dropProtectedPlaintext(source, n)
            history.children.clear()
        }
        return rebuild(database, source)
    }
}
