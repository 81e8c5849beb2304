/*
 * Holds a group's editable values and compares them by value, so two sets can be checked for a
 * change. Null switches and null icons count in that comparison like any other value.
 */
package com.obvitro.llaves.sync.drafts

/**
 * The values of a group that can be edited: its name, notes, icon, auto-type sequence and
 * the auto-type and searching switches.
 */
class GroupEditValues(
    val name: String,
    val notes: String,
    /** A standard KeePass icon index, or null when none is set. */
    val iconStandard: Int? = null,
    /** The group's custom icon as PNG bytes, or null when it has none. */
    val iconPng: ByteArray? = null,
    val sequence: String = "",
    /** Null keeps the switch as it was found. */
    val enableAutoType: Boolean? = null,
    val enableSearching: Boolean? = null,
) {
    /** Equal when every value matches; the icon bytes are compared by content. */
    override fun equals(other: Any?) = other is GroupEditValues && name == other.name &&
        notes == other.notes && iconStandard == other.iconStandard &&
        iconPng.contentEquals(other.iconPng) && sequence == other.sequence &&
        enableAutoType == other.enableAutoType && enableSearching == other.enableSearching

    /**
     * Hashes only the name, which agrees with equals because equal values always share a name.
     */
    override fun hashCode() = name.hashCode()

    /** Prints no field values. */
    override fun toString() = "GroupEditValues()"
}
