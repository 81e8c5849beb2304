/*
 * Describes one changed field in the review, keeping the before and after text out of its printed
 * form.
 */
package com.obvitro.llaves.sync.drafts

/**
 * One line of the review.
 *
 * [toString] does not include [before] and [after] — they are the owner's own
 * strings, and a stack trace is a thing copied into a bug report.
 */
data class DraftChangeRow(
    val field: DraftField,
    val before: String,
    val after: String,
    val secret: Boolean = false,
    val label: String = "",
) {
    override fun toString(): String = "DraftChangeRow($field)"
}
