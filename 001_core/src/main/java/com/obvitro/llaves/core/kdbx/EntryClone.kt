/*
 * Duplicates one entry next to the original in the same group. The entry node is deep-copied
 * together with its protected plaintext, its history is optionally dropped, and it is re-keyed and
 * re-stamped. The title suffix and reference rewrites are then applied to the copy and to each
 * history version it keeps. The copy is inserted before the group's sub-groups and the model is
 * rebuilt from the mutated source.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import java.util.Locale

/**
 * Clones an entry within its parent group, as a deep copy with fresh ids.
 */
object EntryClone {
    /**
     * Clones the entry with [entryUuid] inside its own parent group. The copy gets a fresh UUID,
     * fresh `Times`, and an empty history unless [CloneOptions.includeHistory]. Returns [database]
     * unchanged for an unknown uuid or a database without a source.
     */
    fun cloneEntry(database: KdbxDatabase, entryUuid: String, options: CloneOptions): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val parentNode = findEntryParentNode(root, entryUuid) ?: return database
        // The parent search only finds the group, so the entry node is looked up again among that
        // group's direct entries.
        val originalNode = parentNode.childrenNamed("Entry")
            .firstOrNull { uuidHexOrNull(it) == entryUuid } ?: return database

        val copy = deepCopyNode(originalNode, source)
        // History is dropped before `freshUuids`, so only the versions that are kept get re-keyed.
        if (!options.includeHistory) copy.children.removeAll { it.name == "History" }
        freshUuids(copy)
        val now = nowKdbxTime()
        // Only timestamp fields that already exist are overwritten; absent ones are not added.
        copy.child("Times")?.let { times ->
            for (field in listOf("CreationTime", "LastModificationTime", "LastAccessTime", "LocationChanged")) {
                times.child(field)?.text = now
            }
        }
        // Adjust the cloned entry and every history version alike, so the history stays
        // consistent with the new title / reference.
        val allVersions = buildList {
            add(copy)
            copy.child("History")?.childrenNamed("Entry")?.let { addAll(it) }
        }
        for (version in allVersions) {
            options.titleSuffix?.let { suffix ->
                editString(source, version, "Title") { it + suffix }
            }
            if (options.referenceUserAndPassword) {
                // A reference is built from the original's uppercased id, e.g. `{REF:P@I:AB12…}`,
                // so the clone's user name and password follow the source entry.
                val target = entryUuid.uppercase(Locale.ROOT)
                editString(source, version, "UserName") { "{REF:U@I:$target}" }
                editString(source, version, "Password") { "{REF:P@I:$target}" }
            }
        }

        // The copy is added to the same parent group, ahead of its sub-groups.
        addEntryNode(parentNode, copy)
        return rebuild(database, source)
    }

    /**
     * Edits the value of a standard string field ([key]) on [entryNode], adding the field when the
     * entry lacks it. [change] receives the current plaintext (honoring the protected state) and
     * returns the new value; protection is preserved.
     */
    private fun editString(
        source: KdbxSource,
        entryNode: XmlNode,
        key: String,
        change: (String) -> String,
    ) {
        // An entry lacking the field gets a new empty, unprotected `String` node appended.
        val stringNode = entryNode.childrenNamed("String")
            .firstOrNull { it.child("Key")?.text == key }
            ?: stringField(key, "", protected = false).also { entryNode.children.add(it) }
        val valueNode = stringNode.child("Value") ?: return
        // The protected state comes from membership in `protectedPlaintext`, not from the
        // `Protected` attribute.
        val protected = valueNode in source.protectedPlaintext
        // Unprotected values have no map entry, so the in-document text is used.
        val current = source.protectedPlaintext[valueNode] ?: valueNode.text
        applyValue(source, valueNode, change(current), protected)
    }
}
