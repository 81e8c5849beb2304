/*
 * Keeps named searches as one JSON string in the database's meta CustomData under CUSTOM_DATA_KEY.
 * Each edit decodes the whole map through of and changes a LinkedHashMap copy, so stored order
 * survives. It then re-encodes the map and returns the database produced by
 * KdbxEdit.setCustomData.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.util.JsonStringMap

/**
 * Saved-search store: named searches persisted as a JSON object in the database META's
 * `<CustomData>` under `KPXC_SavedSearch`.
 */
object SavedSearches {
    const val CUSTOM_DATA_KEY = "KPXC_SavedSearch"

    /** The name → query pairs in stored order; empty when the data is absent or cannot be decoded. */
    fun of(database: KdbxDatabase): Map<String, String> =
        database.metaCustomData()[CUSTOM_DATA_KEY]?.let { raw -> JsonStringMap.decode(raw) }.orEmpty()

    /** Stores [query] under [name] (replacing a same-named search); no-op keeping reference identity when nothing changes, and for a blank name. */
    fun add(database: KdbxDatabase, name: String, query: String): KdbxDatabase {
        val key = name.trim()
        if (key.isEmpty()) return database
        val searches = LinkedHashMap(of(database))
        if (searches[key] == query) return database
        // Replacing an existing name keeps its original position, because LinkedHashMap keeps
        // insertion order when a key is overwritten.
        searches[key] = query
        return KdbxEdit.setCustomData(database, CUSTOM_DATA_KEY, JsonStringMap.encode(searches))
    }

    /** Removes the search stored under [name]; no-op keeping reference identity when absent. */
    fun remove(database: KdbxDatabase, name: String): KdbxDatabase {
        val searches = LinkedHashMap(of(database))
        // The name is matched exactly as given, without the trimming that add applies.
        if (searches.remove(name) == null) return database
        return KdbxEdit.setCustomData(database, CUSTOM_DATA_KEY, JsonStringMap.encode(searches))
    }
}
