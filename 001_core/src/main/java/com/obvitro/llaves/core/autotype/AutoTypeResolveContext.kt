package com.obvitro.llaves.core.autotype

import com.obvitro.llaves.core.model.Entry

/**
 * Field data for {S:Field}, {URL}, {USERNAME}, {PASSWORD}, {TITLE}, {NOTES}, and {TOTP}.
 * Always derived from the in-memory DB entry, never the clipboard.
 *
 * [dbDir] is the value for {DB_DIR}; null resolves to empty.
 * [refLookup] resolves {REF:...} from (field, searchIn, searchText).
 */
class AutoTypeResolveContext(
    val entry: Entry,
    val nowUnixSeconds: Long = 0,
    val localOffsetSeconds: Int = 0,
    val dbDir: String? = null,
    val refLookup: ((Char, Char, String) -> String)? = null,
)
