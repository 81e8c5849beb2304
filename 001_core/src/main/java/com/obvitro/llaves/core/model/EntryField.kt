package com.obvitro.llaves.core.model

/**
 * One custom key/value field on an entry. [protected] marks a value that must not be printed.
 */
data class EntryField(
    val key: String,
    val value: String,
    val protected: Boolean,
) {
    // Never print a protected value.
    override fun toString(): String = "EntryField(key=$key, value=${if (protected) "***" else value}, protected=$protected)"
}
