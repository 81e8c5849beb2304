/*
 * Holds an added file whose equality compares names and byte contents, while hashing and printing
 * use the name alone.
 */
package com.obvitro.llaves.sync.drafts

/** A file the draft added. [bytes] is the content, when it is held. */
class DraftAttachment(val name: String, val bytes: ByteArray?) {
    override fun equals(other: Any?): Boolean {
        return other is DraftAttachment && name == other.name && bytes.contentEquals(other.bytes)
    }

    /**
     * Equal attachments always share a name, so hashing the name alone stays consistent with
     * equals.
     */
    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = "DraftAttachment($name)"
}
