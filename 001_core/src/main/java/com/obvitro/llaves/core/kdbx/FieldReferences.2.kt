/*
 * Two Entry extensions find `{REF:..}` values with FieldReferences.containsReference. One returns
 * the entry that the first referencing field points at, and the other rewrites referencing fields,
 * in the entry and its history, as resolved values. Both return early without flattening root when
 * no field holds a reference.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.core.model.Group

/**
 * The [root] group's entry that a `{REF:..}` value in this entry's title, username, password, url or notes
 * points at, or null if none of those fields holds a reference (or the reference doesn't resolve to a
 * *different* entry).
 */
fun Entry.referencedEntry(root: Group): Entry? {
  if (listOfNotNull(title, username, password, url, notes).none(FieldReferences::containsReference)) return null
  val all = root.allEntries()
  // Fields are tried in the order title, username, password, url, notes, and the first that
  // resolves wins. A title that refers to this same entry yields null even if a later field refers
  // to another entry.
  return listOfNotNull(title, username, password, url, notes)
    .filter(FieldReferences::containsReference)
    .firstNotNullOfOrNull { FieldReferences.referencedEntry(it, all) }
    ?.takeIf { it.uuid != uuid }
}

/**
 * Replace any `{REF:..}` references in this entry's fields (current values AND each history snapshot)
 * with actual values from [root], so they're stored as plain data. Entries with no references are
 * returned unchanged.
 */
fun Entry.withResolvedReferences(root: Group): Entry {
  // History snapshots count too, so an entry with plain current fields but references in its
  // history is still rewritten.
  val versions = listOf(this) + history
  if (versions.none { v -> v.fields.any { FieldReferences.containsReference(it.value) } }) return this
  val all = root.allEntries()
  fun List<EntryField>.resolved(): List<EntryField> = map {
    // History fields also resolve against today's tree, not the tree as it stood when the snapshot
    // was taken.
    if (FieldReferences.containsReference(it.value)) it.copy(value = FieldReferences.resolve(it.value, all)) else it
  }
  return copy(fields = fields.resolved(), history = history.map { it.copy(fields = it.fields.resolved()) })
}
