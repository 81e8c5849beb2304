/*
 * Wraps the share HTTP endpoints as calls that never throw: `create` posts an opaque blob as
 * Base64 JSON and `fetch` reads one back by id. Both go through `send`, which runs one request on
 * the injected transport and sorts the status into a `Result`, then through `mapOk`, which parses
 * a 2xx body and turns any parse or validation exception into `Err(-1, …)`. The only shared state
 * is `baseUrl`, normalised once at construction and prefixed to every path.
 */
package com.obvitro.llaves.sync.share

import com.obvitro.llaves.sync.HttpRequest
import com.obvitro.llaves.sync.HttpTransport
import com.obvitro.llaves.sync.Json
import com.obvitro.llaves.sync.UnexpectedResponseException
import com.obvitro.llaves.sync.UrlConnectionTransport
import com.obvitro.llaves.sync.asObject
import com.obvitro.llaves.sync.int
import com.obvitro.llaves.sync.string
import java.util.Base64

/**
 * Client for the share endpoints.
 *
 * Every failure, from the transport or from reading a response body, comes back as a
 * [Result.Err] value rather than an exception. The blob it uploads is opaque to this client.
 */
class ShareClient(
    baseUrl: String,
    private val transport: HttpTransport = UrlConnectionTransport(),
) {
    val baseUrl: String = baseUrl.trimEnd('/')

    /** A freshly created share. */
    data class Created(val id: String, val expiresAt: String)

    /** A share read back once. */
    data class Fetched(val blob: ByteArray, val viewsLeft: Int)

    /** Outcome of a share call. */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>

        /**
         * [status] is the HTTP status, or `-1` for a redirect or an unreadable response, `0` when
         * the server could not be reached.
         */
        data class Err(val status: Int, val message: String) : Result<Nothing>
    }

    /** Publish [blob] for [expiresSeconds], viewable [maxViews] times. */
    fun create(blob: ByteArray, expiresSeconds: Int, maxViews: Int): Result<Created> {
        val body = Json.obj(
            "blob" to Base64.getEncoder().encodeToString(blob),
            "expires_in" to expiresSeconds,
            "max_views" to maxViews,
        )
        // The server's id is shape-checked; a bad one makes `require` throw, which `mapOk` turns
        // into `Err(-1, "bad response: not a share id")`.
        return send("POST", "/share", body).mapOk {
            val json = asObject(Json.parse(it))
            val id = string(json, "id")
            require(ShareId.isValid(id)) { "not a share id" }
            Created(id, string(json, "expires_at"))
        }
    }

    /** Read a share. An id of the wrong shape yields a 404 without any request being made. */
    fun fetch(id: String): Result<Fetched> {
        if (!ShareId.isValid(id)) return Result.Err(404, "not a share id")
        // The shape check limits `id` to letters, digits, `_` and `-`, so it cannot add path
        // segments or a query to the URL.
        return send("GET", "/share/$id", null).mapOk {
            val json = asObject(Json.parse(it))
            // A missing field or invalid Base64 throws inside the lambda and comes back as
            // `Err(-1, …)` from `mapOk`.
            Fetched(
                blob = Base64.getDecoder().decode(string(json, "blob")),
                viewsLeft = int(json, "views_left"),
            )
        }
    }

    /**
     * Perform the request and return the body of a 2xx response; redirects, other statuses and
     * transport failures become [Result.Err].
     */
    private fun send(method: String, path: String, body: String?): Result<String> = try {
        // Only a request with a body declares JSON; a GET sends no headers.
        val headers = if (body != null) mapOf("content-type" to "application/json") else emptyMap()
        val res = transport.execute(HttpRequest(method, baseUrl + path, headers, body))
        when {
            res.status in 200..299 -> Result.Ok(res.body)
            // Any 3xx maps to -1, whatever its code, and the redirect is not followed here.
            res.status in 300..399 -> Result.Err(-1, "unexpected redirect (${res.status})")
            else -> Result.Err(res.status, res.body)
        }
    } catch (e: UnexpectedResponseException) {
        // Caught before the general handler so it is reported as -1 rather than 0.
        Result.Err(-1, e.message ?: "unexpected response")
    } catch (e: Exception) {
        // Any other failure counts as not reaching the server; without a message, the fallback
        // text is used.
        Result.Err(0, e.message ?: "could not reach the server")
    }

    /** Parse an [Result.Ok] body with [transform]; a body it cannot read becomes an [Result.Err]. */
    private fun <T> Result<String>.mapOk(transform: (String) -> T): Result<T> = when (this) {
        is Result.Err -> this
        is Result.Ok -> try {
            Result.Ok(transform(value))
        } catch (e: Exception) {
            Result.Err(-1, "bad response: ${e.message}")
        }
    }
}
