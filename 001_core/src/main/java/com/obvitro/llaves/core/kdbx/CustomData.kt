/*
 * Reads Meta/CustomData items from the document the database was opened from into an
 * insertion-ordered map. A later item with a duplicate key overwrites the earlier value, and an
 * item with no Value is stored with an empty value.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * KeePass `Meta` `<CustomData>` key/value pairs from the document the database
 * was opened from; empty when there is none. Items without a key are skipped.
 */
fun KdbxDatabase.metaCustomData(): Map<String, String> {
    val block = source?.document?.child("Meta")?.child("CustomData") ?: return emptyMap()
    val out = LinkedHashMap<String, String>()
    for (item in block.childrenNamed("Item")) {
        val key = item.child("Key")?.text ?: continue
        out[key] = item.child("Value")?.text ?: ""
    }
    return out
}
