/*
 * Checks share ids by shape alone, both before requests and when building or parsing links.
 */
package com.obvitro.llaves.sync.share

/** A share id: 22 characters of the URL-safe Base64 alphabet. */
object ShareId {
    private val SHAPE = Regex("[A-Za-z0-9_-]{22}")

    /** Whether [id] is shaped like a share id. */
    fun isValid(id: String): Boolean = SHAPE.matches(id)
}
