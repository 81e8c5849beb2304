/*
 * Sends one HttpRequest over HttpURLConnection and turns the reply into an HttpResponse. execute
 * sets the timeouts and headers, writes any body, then reads the success or error stream through
 * readCapped, which enforces the byte cap. The connection is disconnected on every path, including
 * a throw.
 */
package com.obvitro.llaves.sync

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The real [HttpTransport]: a plain [HttpURLConnection].
 *
 * Responses are body-capped: a reply bigger than [maxResponseBytes] throws
 * [UnexpectedResponseException], so a hostile server cannot exhaust memory
 * with an oversized body.
 */
class UrlConnectionTransport(
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 30_000,
    private val maxResponseBytes: Int = MAX_RESPONSE_BYTES,
) : HttpTransport {

    override fun execute(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.useCaches = false
            // Redirects are not followed, so a 3xx status comes back as it is and its body is read
            // from the error stream.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("accept", "application/json")
            // Caller headers are set after the default, so a caller's own accept value replaces
            // it.
            for ((name, value) in request.headers) connection.setRequestProperty(name, value)

            request.body?.let { body ->
                val bytes = body.encodeToByteArray()
                connection.doOutput = true
                // No streaming mode: with one, an error reply's errorStream is null and its body
                // (such as a 401 "wrong password") would be lost.
                connection.outputStream.use { it.write(bytes) }
            }

            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // errorStream may be null, and then the body is an empty string.
            val text = stream?.use { readCapped(it) } ?: ""
            // URLConnection reports 0 when the reply had no Date header, and that becomes null.
            val date = connection.date
            return HttpResponse(
                status = status,
                body = text,
                serverTimeMillis = if (date > 0) date else null,
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun readCapped(stream: InputStream): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = stream.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            // The size is checked after each read of up to 64 KiB, so at most the cap plus one
            // buffer is held before the throw.
            if (out.size() > maxResponseBytes) {
                throw UnexpectedResponseException("server reply too large")
            }
        }
        return out.toByteArray().decodeToString()
    }

    private companion object {
        /** Default cap on a server reply body. */
        const val MAX_RESPONSE_BYTES: Int = 160 * 1024 * 1024
    }
}
