/*
 * Sends a usage report as a JSON POST to baseUrl plus /stats/app through an injectable
 * `HttpTransport`, and reduces every outcome to a boolean.
 */
package com.obvitro.llaves.sync.stats

import com.obvitro.llaves.sync.HttpRequest
import com.obvitro.llaves.sync.HttpTransport
import com.obvitro.llaves.sync.UrlConnectionTransport

/**
 * POSTs a [UsageReport] to the stats endpoint. Best-effort: any failure
 * (offline, the endpoint down) is swallowed and reported as false.
 */
public class UsageClient(baseUrl: String, private val transport: HttpTransport = UrlConnectionTransport()) {
    /**
     * Trailing slashes are trimmed so a base ending in '/' still gives a single slash before
     * stats/app.
     */
    public val baseUrl: String = baseUrl.trimEnd('/')

    /** Sends the report. True on a 2xx, false on any failure (never throws). */
    public fun report(report: UsageReport): Boolean = try {
        val res = transport.execute(
            HttpRequest(
                "POST",
                baseUrl + "/stats/app",
                mapOf("content-type" to "application/json"),
                report.toJson(),
            ),
        )
        // Redirects, 4xx and 5xx responses all give false.
        res.status in 200..299
    } catch (_: Exception) {
        false
    }
}
