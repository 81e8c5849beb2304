package com.obvitro.llaves.sync

/**
 * The raw result of an executed request. [serverTimeMillis] is the server's time,
 * when the transport knows it.
 */
data class HttpResponse(
    val status: Int,
    val body: String,
    val serverTimeMillis: Long? = null,
)
