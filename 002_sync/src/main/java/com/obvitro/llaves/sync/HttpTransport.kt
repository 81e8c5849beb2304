/*
 * The one-method interface the app implements to run requests.
 */
package com.obvitro.llaves.sync

import java.io.IOException

/**
 * The HTTP client the app supplies. Network failures throw [java.io.IOException].
 */
fun interface HttpTransport {
    /**
     * Declares the checked IOException for Java callers.
     */
    @Throws(IOException::class)
    fun execute(request: HttpRequest): HttpResponse
}
