/*
 * Finds entries whose standard fields reference entries about to be deleted, and rewrites those
 * references into plain values. It returns a new database and leaves the given one unchanged.
 * referrers picks the entries that need rewriting, and replaceWithValues edits them one at a time
 * through KdbxEdit, passing the updated database from each step to the next. The group and
 * recycle-bin helpers build the deleting sets the other two methods take.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * Deletion-safety helpers for field references: find which entries reference entries slated for
 * deletion, and resolve those references before the deletion proceeds. Pure on the model; the
 * deletion itself is not performed here.
 *
 * Uses each entry's five standard field values as the source of references, and rewrites only
 * the five standard fields (the [EntryDraft] surface).
 */
object DeleteReferences {
    private val STANDARD = listOf("Title", "UserName", "Password", "URL", "Notes")

    /**
     * Entries — outside [deleting] — whose standard fields reference at least one entry being
     * deleted, keyed by the deleted entry's UUID. Entries deleted themselves, and entries
     * with no references, are omitted.
     */
    fun referrers(
        database: KdbxDatabase,
        deleting: Set<String>,
    ): Map<String, List<Entry>> {
        // An empty set returns at once, so no entries are scanned.
        if (deleting.isEmpty()) return emptyMap()
        val all = database.root.allEntries()
        // Doomed entries are left out here, so an entry being deleted never counts as a referrer,
        // even when it references another doomed entry.
        val surviving = all.filter { it.uuid !in deleting }

        fun standardValues(entry: Entry): List<String> = entry.fields.filter { it.key in STANDARD }.map { it.value }

        // Each doomed UUID is checked on its own, so one referrer can appear under several keys.
        // For deleting {A, B} and an entry C that references both, the result is {A: [C], B: [C]}.
        return deleting
            .associateWith { doomed ->
                surviving.filter { standardValues(it).any { v -> FieldReferences.refersTo(v, setOf(doomed)) } }
            }.filterValues { it.isNotEmpty() }
    }

    /**
     * Replace every reference to entries in [deleting] with the referenced entry's current
     * value, in the standard fields of every entry returned by [referrers], and return the
     * updated database. Entries slated for deletion are left untouched.
     */
    fun replaceWithValues(
        database: KdbxDatabase,
        deleting: Set<String>,
    ): KdbxDatabase {
        val all = database.root.allEntries()
        var state = database
        // distinctBy removes those repeats, so each referrer is updated exactly once.
        for (entry in referrers(database, deleting).values.flatten().distinctBy { it.uuid }) {
            val draft = EntryDraft.of(entry)
            val resolved =
                draft.copy(
                    title = resolveValue(deleting, all, draft.title),
                    username = resolveValue(deleting, all, draft.username),
                    password = resolveValue(deleting, all, draft.password),
                    url = resolveValue(deleting, all, draft.url),
                    notes = resolveValue(deleting, all, draft.notes),
                )
            // Each update builds on the previous state, so the final state holds every rewrite.
            state = KdbxEdit.updateEntry(state, entry.uuid, resolved)
        }
        return state
    }

    /** UUIDs of every entry in the subtree rooted at [groupUuid] (the group itself included). */
    fun entriesInGroup(
        database: KdbxDatabase,
        groupUuid: String,
    ): Set<String> = database.root.findGroup(groupUuid)?.allEntries()?.map { it.uuid }?.toSet().orEmpty()

    /** UUIDs of every entry currently in the recycle bin, when the database has one. */
    fun entriesInRecycleBin(database: KdbxDatabase): Set<String> =
        database.recycleBinUuid()?.let { entriesInGroup(database, it) }.orEmpty()

    private fun resolveValue(
        deleting: Set<String>,
        all: List<Entry>,
        value: String,
    ): String =
        if (FieldReferences.refersTo(value, deleting)) {
            // Fields with no reference to a doomed entry are returned unchanged and never
            // rewritten.
            FieldReferences.inlineReferencesTo(value, deleting, all)
        } else {
            value
        }
}
