/*
 * Lists the draft section kinds, covering entry changes and group changes.
 */
package com.obvitro.llaves.sync.drafts

enum class DraftSectionKind {
    NEW_ENTRY,
    EDITED_ENTRY,
    DELETED_ENTRY,
    MOVED_ENTRY,
    NEW_GROUP,
    EDITED_GROUP,
    DELETED_GROUP,
}
