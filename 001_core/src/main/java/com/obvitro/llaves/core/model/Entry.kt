/*
 * Models a vault entry as an immutable list of key/value fields plus metadata and history
 * snapshots. The named accessors, the custom-field filter and the companion's key set all rely on
 * the same exact-string key matching. Nothing is cached: each accessor scans [fields] again on
 * every read, so a new copy of the entry is always read fresh.
 */
package com.obvitro.llaves.core.model

/**
 * One vault entry as the whole app works with it.
 *
 * [fields] keeps the stored key/value pairs, the standard `Title`, `UserName`, `Password`,
 * `URL`, `Notes` plus any custom fields.
 *
 * The accessors below expose the five standard fields by name; a missing standard field reads
 * as `null`.
 */
data class Entry(
    val uuid: String,
    val iconId: Int,
    val fields: List<EntryField>,
    val createdUnix: Long? = null,
    val modifiedUnix: Long? = null,
    val accessedUnix: Long? = null,
    val locationChangedUnix: Long? = null,
    val usageCount: Long = 0,
    /** Raw KeePass `Tags` string. See [tagList] for a split list. */
    val tags: String = "",
    val expires: Boolean = false,
    /** Expiry instant, or null when unknown. */
    val expiryUnix: Long? = null,
    val customIconUuid: String? = null,
    val foregroundColor: String = "",
    val backgroundColor: String = "",
    val autoType: EntryAutoType? = null,
    val attachments: List<EntryAttachment> = emptyList(),
    /** Stored older snapshots of this entry. */
    val history: List<Entry> = emptyList(),
    /** The KeePass `QualityCheck` flag. */
    val qualityCheck: Boolean = true,
    /**
     * Per-entry notes-display override.
     * [NotesVisibility.DEFAULT] follows the app-wide setting.
     */
    val notesVisibility: NotesVisibility = NotesVisibility.DEFAULT,
) {
    /** The value of an arbitrary [key], or null when the entry has no such field. */
    fun field(key: String): String? = fields.firstOrNull { it.key == key }?.value

    /**
     * Each getter does a linear, case-sensitive scan, so a field keyed "username" does not match
     * KEY_USERNAME. With duplicate keys, the first one in list order wins.
     */
    val title: String? get() = field(KEY_TITLE)
    val username: String? get() = field(KEY_USERNAME)
    val password: String? get() = field(KEY_PASSWORD)
    val url: String? get() = field(KEY_URL)
    val notes: String? get() = field(KEY_NOTES)

    /** The non-standard fields this entry carries, in original order. */
    val customFields: List<EntryField>
        get() = fields.filter { it.key !in STANDARD_KEYS }

    /** [tags] split into a list. */
    fun tagList(): List<String> = Tags.split(tags)

    /** True when this entry expires and has a known expiry instant at or before [nowUnix]. */
    fun isExpired(nowUnix: Long): Boolean = expires && expiryUnix != null && expiryUnix <= nowUnix

    /** Whether notes should render hidden, applying the app-wide setting for [NotesVisibility.DEFAULT]. */
    fun notesHidden(hideNotesByDefault: Boolean): Boolean = notesVisibility.hides(hideNotesByDefault)

    /**
     * The key constants are the exact KeePass field names. Renaming one changes both what its
     * accessor finds and whether that field counts as custom.
     */
    companion object {
        const val KEY_TITLE = "Title"
        const val KEY_USERNAME = "UserName"
        const val KEY_PASSWORD = "Password"
        const val KEY_URL = "URL"
        const val KEY_NOTES = "Notes"

        // Any key constant left out of this set would also show up in customFields, because that
        // filter only excludes keys listed here.
        val STANDARD_KEYS = setOf(KEY_TITLE, KEY_USERNAME, KEY_PASSWORD, KEY_URL, KEY_NOTES)
    }
}
