/*
 * Carries the method, URL, headers and optional body of one call for an HttpTransport.
 */
package com.obvitro.llaves.sync

/**
 * One HTTP request handed to the [HttpTransport] for execution.
 */
class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
) {
    /**
     * Shows header names and body length only, not values.
     */
    override fun toString(): String =
        "HttpRequest($method $url, headers=${headers.keys}, " +
            "body=${body?.let { "${it.length} chars" } ?: "none"})"
}
