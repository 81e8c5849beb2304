/*
 * Carries the form-open settings of a group being created or edited. As a data class it compares
 * by all properties, which GroupEditDraft uses as its merge base.
 */
package com.obvitro.llaves.sync.drafts

/** Create/edit a group: [editingUuid] null when creating under [parentUuid].
 * [defaultAutoTypeSequence] / [inheritedAutoTypeSequence] are the Auto-Type settings. */
data class GroupDraftRequest(
    val editingUuid: String?,
    val parentUuid: String?,
    val name: String,
    val notes: String,
    val iconId: Int,
    val defaultAutoTypeSequence: String = "",
    val inheritedAutoTypeSequence: String = "",
    val enableAutoType: Boolean? = null,
    val customIconUuid: String? = null,
    val enableSearching: Boolean? = null,
) {
    /**
     * Only the editing UUID appears, so the name and notes stay out of the text.
     */
    override fun toString(): String = "GroupDraftRequest(editing=$editingUuid)"
}
