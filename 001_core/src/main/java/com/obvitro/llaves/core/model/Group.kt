/*
 * Models one node of a group tree, with subgroups and entries nested recursively. Both entry
 * listings walk the tree depth-first. searchableEntries threads an effective flag down the
 * recursion, so each group's result depends on its ancestors' settings. iconForNewEntry reads only
 * this group's own icon fields.
 */
package com.obvitro.llaves.core.model

/**
 * In-memory KDBX group. [groups] and [entries] keep their source order.
 */
data class Group(
    val uuid: String,
    val name: String,
    val iconId: Int,
    val notes: String = "",
    // The group's default auto-type keystroke sequence (<DefaultAutoTypeSequence>).
    val defaultAutoTypeSequence: String = "",
    /**
     * Auto-type / search inheritance (<EnableAutoType>, <EnableSearching>). `null` = inherit
     * from the parent group (default); `true`/`false` is an explicit, inheritable override.
     */
    val enableAutoType: Boolean? = null,
    val enableSearching: Boolean? = null,
    /**
     * A custom icon (<CustomIconUUID>) referenced by UUID, or null for the built-in [iconId].
     */
    val customIconUuid: String? = null,
    val groups: List<Group>,
    val entries: List<Entry>,
) {
    /** Every entry in this subtree: this group's entries first, then each subgroup's in order. */
    fun allEntries(): List<Entry> = entries + groups.flatMap { it.allEntries() }

    /**
     * Entries reachable by search: an entry is searchable unless it or any ancestor group has
     * search disabled. [inherited] is the effective flag handed down from the parent; an explicit
     * [enableSearching] overrides it for this subtree. Defaults to `true`.
     */
    fun searchableEntries(inherited: Boolean = true): List<Entry> {
        // A null field takes the parent's effective value, and an explicit value replaces it. For
        // example, if the parent passes false and this group holds null, searching is false; if a
        // child of this group holds true, that child's entries are searchable again.
        val searching = enableSearching ?: inherited
        val mine = if (searching) entries else emptyList()
        // The effective value, not the raw field, is passed down, so a null subgroup still sees a
        // disabled ancestor. Subgroups are visited even when this group is disabled, because a
        // descendant may re-enable searching.
        return mine + groups.flatMap { it.searchableEntries(searching) }
    }

    /**
     * The initial icon for a new entry created directly in this group. Returns
     * `(iconId, customIconUuid)` for a customized group ([customIconUuid] set, or an [iconId]
     * other than 48/49); returns `null` for a group with a built-in 48/49 icon and no custom one.
     */
    fun iconForNewEntry(): Pair<Int, String?>? =
        if (customIconUuid == null && (iconId == StandardIcons.FOLDER || iconId == StandardIcons.OPEN_FOLDER)) null
        else iconId to customIconUuid
}
