/*
 * Lists the kinds of field a review row can show.
 */
package com.obvitro.llaves.sync.drafts

/** The row field kinds the review renders. */
enum class DraftField {
    TITLE,
    USERNAME,
    PASSWORD,
    URL,
    NOTES,
    TAGS,
    EXPIRY,
    ICON,
    COLOURS,
    CUSTOM,
    AUTO_TYPE,
    SEARCHING,
    /**
     * Added and removed attachments are separate kinds, so each gets its own row.
     */
    ATTACHMENT_ADDED,
    ATTACHMENT_REMOVED,
    HISTORY,
    NAME,
    GROUP,
}
