package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry

/**
 * The value of the entry's field named [key], or null if it has none.
 */
fun Entry.fieldValue(key: String): String? = field(key)
