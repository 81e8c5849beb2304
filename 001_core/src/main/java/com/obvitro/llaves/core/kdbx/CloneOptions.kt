/*
 * Holds the choices for making a clone: its title suffix, whether credentials are referenced, and
 * whether history is included.
 */
package com.obvitro.llaves.core.kdbx

data class CloneOptions(
    /**
     * Suffix appended to the clone's title. Default appends " - Clone".
     * Null keeps the title.
     */
    val titleSuffix: String? = " - Clone",
    /** Reference the original's username and password instead of copying them. */
    val referenceUserAndPassword: Boolean = false,
    val includeHistory: Boolean = true,
)
