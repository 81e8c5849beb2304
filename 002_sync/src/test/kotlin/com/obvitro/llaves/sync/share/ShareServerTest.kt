package com.obvitro.llaves.sync.share

import com.obvitro.llaves.sync.ServerTest
import com.obvitro.llaves.sync.stats.UsageClient
import com.obvitro.llaves.sync.stats.UsageReport
import com.obvitro.llaves.sync.store.SyncDefaults
import com.obvitro.llaves.sync.vaultWith
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ShareServerTest : ServerTest() {
    @Test
    fun `a shared entry opens from its link until its views run out`() {
        val entry = vaultWith("Bank").root.allEntries().single()
        val payload = SharePayload.of(entry, ShareInclude())
        val shares = ShareClient(SyncDefaults.url())
        // Two views allowed.
        val shared = assertIs<ShareService.Outcome.Shared>(ShareService(shares).share(payload, maxViews = 2))

        val (id, key) = ShareEnvelope.parseLink(shared.link)!!
        val first = assertIs<ShareClient.Result.Ok<ShareClient.Fetched>>(shares.fetch(id)).value
        // Each fetch uses up one view: 1 left after the first, 0 after the second, and the third
        // answers 404.
        assertEquals(1, first.viewsLeft)
        assertEquals(payload, SharePayload.decode(ShareEnvelope.open(key, first.blob)!!.decodeToString()))
        assertEquals(0, assertIs<ShareClient.Result.Ok<ShareClient.Fetched>>(shares.fetch(id)).value.viewsLeft)
        assertEquals(404, assertIs<ShareClient.Result.Err>(shares.fetch(id)).status)
    }

    @Test
    fun `a usage report is accepted, and an unreachable server is no failure`() {
        val stats = UsageClient(SyncDefaults.url())
        val report = UsageReport("llaves", "1.0", "linux", "en", false, UsageReport.vaultsBucket(2), mapOf("share" to 3, "merge" to 0))
        assertTrue(stats.report(report))
        // The zero "merge" count never reaches the server's features object.
        assertEquals(mapOf<String, Any>("share" to 3), server.usageReports.single().getJSONObject("features").toMap())
        server.stop()
        // With the server stopped, report returns false rather than throwing.
        assertFalse(stats.report(report))
    }
}
