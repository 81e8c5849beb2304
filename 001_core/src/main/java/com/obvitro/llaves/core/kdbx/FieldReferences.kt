/*
 * Expands KeePass field references in a value into text taken from other entries, and finds or
 * inlines references that point at given UUIDs. resolve runs expandOnce pass after pass. Each pass
 * uses the shared REF pattern, target to pick the entry, and fieldOf to read the wanted field.
 * referencedEntry, refersTo and inlineReferencesTo reuse the same pattern and matching helpers. No
 * state is kept between calls.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.core.model.Group

/**
 * KeePass field references: a `{REF:<WantedField>@<SearchIn>:<Text>}` placeholder is resolved to the
 * referenced entry's actual field value.
 */
object FieldReferences {
    private val REF = Regex("""\{REF:([TUPANI])@([TUPANI]):([^}]*)\}""", RegexOption.IGNORE_CASE)

    /** A referenced value could itself be a `{REF:...}` (a chain). Resolve it again, but don't chase a
     * cycle forever (a file could reference itself). */
    private const val MAX_DEPTH = 10

    /**
     * The most a resolved field value can be: chained references can each expand to more text than
     * the reference itself, so capping the resolved output bounds the amplification.
     */
    const val MAX_RESOLVED_LENGTH = 65_536

    /** True when [value] contains at least one field reference. */
    fun containsReference(value: String): Boolean = value.contains("{REF:", ignoreCase = true)

    /**
     * [value] with its references resolved via [entries], applied repeatedly up to [MAX_DEPTH] times.
     * Stops early when a pass changes nothing, and returns the last good value when a pass would
     * exceed [MAX_RESOLVED_LENGTH].
     */
    fun resolve(value: String, entries: List<Entry>): String {
        // Returning early skips all regex work for the common value that has no placeholder.
        if (!containsReference(value)) return value
        var current = value
        repeat(MAX_DEPTH) {
            // Null means this pass grew past MAX_RESOLVED_LENGTH, so the last value within the
            // limit is returned instead.
            val next = expandOnce(current, entries) ?: return current
            // An unchanged pass means nothing more resolves, for example an entry whose title
            // references its own title. A longer cycle keeps changing and stops only after
            // MAX_DEPTH passes.
            if (next == current) return next
            current = next
        }
        return current
    }

    /** [resolve] against a whole tree's entries. */
    fun resolve(value: String, root: Group): String = resolve(value, root.allEntries())

    /**
     * [value] with each reference expanded against [entries] exactly once, or null when the result is
     * too long (see [MAX_RESOLVED_LENGTH]) -- unresolvable references are left as-is.
     */
    private fun expandOnce(value: String, entries: List<Entry>): String? {
        val out = StringBuilder()
        var last = 0
        for (match in REF.findAll(value)) {
            // Copies the literal text between the previous match and this one.
            out.append(value, last, match.range.first)
            // A reference that finds no entry is kept verbatim, so resolve can end with it
            // unchanged.
            out.append(lookup(entries, match) ?: match.value)
            last = match.range.last + 1
            // Checking after every match stops a huge expansion before the rest of the value is
            // built.
            if (out.length > MAX_RESOLVED_LENGTH) return null
        }
        out.append(value, last, value.length)
        return if (out.length > MAX_RESOLVED_LENGTH) null else out.toString()
    }

    /** True when [value] has a `{REF:...@I:<uuid>}` where <uuid> is one of [uuids]. */
    fun refersTo(value: String, uuids: Set<String>): Boolean =
        value.contains("{REF:", ignoreCase = true) &&
            REF.findAll(value).any { match -> match.byUuidIn(uuids) }

    /** [value] with every `{REF:...@I:<uuid>}` whose UUID is in [uuids] replaced by its [resolve]d value
     * (resolved against [entries]). Any other reference is left untouched. */
    fun inlineReferencesTo(value: String, uuids: Set<String>, entries: List<Entry>): String =
        REF.replace(value) { match ->
            if (match.byUuidIn(uuids)) resolve(match.value, entries) else match.value
        }

    private fun MatchResult.byUuidIn(uuids: Set<String>): Boolean {
        // Only references that search by UUID count, so {REF:U@T:Bank} never matches even if
        // Bank's entry has a listed UUID.
        if (!groupValues[2].equals("I", ignoreCase = true)) return false
        val target = groupValues[3]
        return uuids.any { it.equals(target, ignoreCase = true) }
    }

    /**
     * The entry the first field reference in [value] targets, without substituting anything in.
     * Null when [value] has no reference or nothing matches.
     */
    fun referencedEntry(value: String, entries: List<Entry>): Entry? =
        REF.find(value)?.let { target(entries, it) }

    /** The replacement text for one reference, or null when nothing matches (left unchanged). */
    private fun lookup(entries: List<Entry>, match: MatchResult): String? {
        val target = target(entries, match) ?: return null
        // Uppercasing is needed because the pattern ignores case: {ref:u@i:...} must still read
        // the username.
        return fieldOf(target, match.groupValues[1].uppercase())
    }

    /** The first entry whose search field equals the reference's text (null when nothing matches):
     * `@I:` compares UUIDs case-insensitively, any other field is compared exactly. */
    private fun target(entries: List<Entry>, match: MatchResult): Entry? {
        val searchIn = match.groupValues[2].uppercase()
        val searchText = match.groupValues[3]
        return entries.firstOrNull { entry ->
            val candidate = fieldOf(entry, searchIn) ?: return@firstOrNull false
            // For example, @I:ABC matches uuid "abc", but @T:bank does not match the title "Bank".
            if (searchIn == "I") candidate.equals(searchText, ignoreCase = true) else candidate == searchText
        }
    }

    /**
     * Entries whose field is null never match as a target and yield no replacement.
     */
    private fun fieldOf(entry: Entry, code: String): String? = when (code) {
        "T" -> entry.title
        "U" -> entry.username
        "P" -> entry.password
        "A" -> entry.url
        "N" -> entry.notes
        "I" -> entry.uuid
        else -> null
    }
}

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
