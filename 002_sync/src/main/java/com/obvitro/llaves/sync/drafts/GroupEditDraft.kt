/*
 * Pairs a group's form-open request with the edited values and merges them onto the live group at
 * commit. Name and notes follow a three-way rule, and the rest come from the draft as is. For
 * example, if the request name is "Work", the user keeps "Work" and the live group is now
 * "Office", the result is "Office".
 */
package com.obvitro.llaves.sync.drafts

/** A staged group edit with the form-open [request] as base for a three-way merge. */
class GroupEditDraft(
    val request: GroupDraftRequest,
    val values: GroupEditValues,
) : EditDraft {

    /** Commit-values on top of the LIVE group: a name or notes the user didn't touch takes
     * the live value; a touched one wins. All other values are taken from the draft. */
    fun valuesOn(currentName: String, currentNotes: String): GroupEditValues = GroupEditValues(
        name = if (values.name == request.name) currentName else values.name,
        notes = if (values.notes == request.notes) currentNotes else values.notes,
        iconStandard = values.iconStandard,
        iconPng = values.iconPng,
        sequence = values.sequence,
        enableAutoType = values.enableAutoType,
        enableSearching = values.enableSearching,
    )

    override fun equals(other: Any?): Boolean =
        other is GroupEditDraft && request == other.request && values == other.values

    /**
     * Equal drafts always share equal values, so hashing on values alone matches equals.
     */
    override fun hashCode(): Int = values.hashCode()

    override fun toString(): String = "GroupEditDraft(editing=${request.editingUuid})"
}
