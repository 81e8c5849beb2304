/*
 * Reads and writes one entry's Notes visibility choice, kept as an Item in the entry's CustomData
 * under KEY. read maps the stored Value to NotesVisibility and uses notesProtected when no value
 * is stored. write changes the entry node in place, adding, updating or deleting that Item. Both
 * go through isVisibilityItem, so only an Item whose Key text equals KEY exactly is touched.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.NotesVisibility

/**
 * Per-entry Notes-tab visibility preference, stored in the entry's KDBX `<CustomData>` under [KEY].
 *
 * The value is three-state: absent (the key is not written at all) = [NotesVisibility.DEFAULT],
 * or [NotesVisibility.HIDDEN] when the notes are protected; an explicit `hidden`/`shown` is the
 * user's per-entry choice.
 */
internal object NotesVisibilityInfo {
    const val KEY = "llaves.notes.visibility"

    /**
     * The Value text is trimmed, so " shown " reads as SHOWN, but matching is case-sensitive:
     * "Shown" falls to the else branch and reads as HIDDEN.
     */
    fun read(entryNode: XmlNode, notesProtected: Boolean): NotesVisibility = item(entryNode)?.child("Value")?.text?.trim().let {
        when (it) {
            "hidden" -> NotesVisibility.HIDDEN
            "shown" -> NotesVisibility.SHOWN
            // A missing Item, a missing Value and blank text all end here; notesProtected true
            // gives HIDDEN, false gives DEFAULT.
            null, "" -> if (notesProtected) NotesVisibility.HIDDEN else NotesVisibility.DEFAULT
            // Unknown value: fail safe to the most private interpretation.
            else -> NotesVisibility.HIDDEN
        }
    }

    /** Write [visibility] as the entry's explicit choice, or remove the key entirely for [NotesVisibility.DEFAULT]. */
    fun write(entryNode: XmlNode, visibility: NotesVisibility) {
        val value = when (visibility) {
            NotesVisibility.DEFAULT -> null
            NotesVisibility.HIDDEN -> "hidden"
            NotesVisibility.SHOWN -> "shown"
        }
        val custom = entryNode.child("CustomData")
        if (value == null) {
            // Removing the key must make the preference literally absent: drop the Item in place
            // and tidy any now-empty wrapper.
            custom?.children?.removeAll { isVisibilityItem(it) }
            // The wrapper is dropped only when removing this Item left it empty, so a CustomData
            // holding other keys stays.
            if (custom != null && custom.children.isEmpty()) entryNode.children.remove(custom)
            return
        }

        val container = custom ?: element("CustomData").also { created ->
            // <CustomData> is inserted before any <History> in the <Entry>.
            val historyAt = entryNode.children.indexOfFirst { it.name == "History" }
            if (historyAt >= 0) entryNode.children.add(historyAt, created) else entryNode.children.add(created)
        }
        // Only the first matching Item is updated; a new Item is appended after any other
        // CustomData items.
        val existing = container.children.firstOrNull { isVisibilityItem(it) }
        if (existing != null) {
            setChildText(existing, "Value", value)
        } else {
            container.children.add(element("Item", children = mutableListOf(
                element("Key", KEY), element("Value", value),
            )))
        }
    }

    private fun item(entryNode: XmlNode): XmlNode? =
        entryNode.child("CustomData")?.children?.firstOrNull { isVisibilityItem(it) }

    private fun isVisibilityItem(item: XmlNode): Boolean =
        item.name == "Item" && item.child("Key")?.text == KEY
}
