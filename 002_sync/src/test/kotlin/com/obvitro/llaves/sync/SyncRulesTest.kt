/*
 * Unit tests of sync rules that run without a server: when storage warnings fall due, how
 * SyncIndex diffs hosted vaults against linked ones, and when KdfGuard accepts a blob's KDF. They
 * also cover how Json writes and parses text, including the errors its field readers raise, and
 * how UsageReport serialises and bucket-counts.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.create
import com.obvitro.llaves.core.model.KdfParameters
import com.obvitro.llaves.sync.stats.UsageReport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SyncRulesTest {
    private val id1 = "00000000-0000-0000-0000-000000000001"
    private val id2 = "00000000-0000-0000-0000-000000000002"
    private val id3 = "00000000-0000-0000-0000-000000000003"
    private val id4 = "00000000-0000-0000-0000-000000000004"

    @Test
    fun `storage warnings come at 90 percent, at most once a day`() {
        // 900 of 1000 bytes is exactly 90 percent, the lowest fill that still warns, while 899 on
        // the last line does not.
        val full = StorageUse(usedBytes = 900, maxBytes = 1000)
        val day = StorageWarningPolicy.MIN_GAP_MILLIS
        // Never warned before, so a warning is due at once.
        assertTrue(StorageWarningPolicy.due(full, lastWarnedMillis = null, nowMillis = 0))
        // One millisecond short of the gap suppresses it, and exactly the gap allows it again.
        assertFalse(StorageWarningPolicy.due(full, lastWarnedMillis = 0, nowMillis = day - 1))
        assertTrue(StorageWarningPolicy.due(full, lastWarnedMillis = 0, nowMillis = day))
        assertFalse(StorageWarningPolicy.due(StorageUse(899, 1000), null, 0))
    }

    @Test
    fun `hosted vaults are diffed against the linked ones`() {
        fun meta(id: String, version: Int) = SyncClient.VaultMeta(id, ByteArray(0), version, 0, "")
        // Hosted: id1 at 1, id2 at 3, id3 at 2. Linked: id2 at 2, id3 at 2, id4 at 1. Each id gets
        // exactly one change, listed vaults first in listing order, then the removed ones.
        val changes = SyncIndex.diff(listOf(meta(id1, 1), meta(id2, 3), meta(id3, 2)), mapOf(id2 to 2, id3 to 2, id4 to 1))
        assertEquals(listOf(id1, id2, id3, id4), changes.map { it.id })
        assertTrue(changes[0] is SyncIndex.Change.New)
        assertEquals(SyncIndex.Change.Changed(id2, 2, 3), changes[1])
        assertEquals(SyncIndex.Change.UpToDate(id3, 2), changes[2])
        assertEquals(SyncIndex.Change.Removed(id4), changes[3])
    }

    @Test
    fun `a blob far costlier than the trusted KDF, of another kind or unreadable is refused`() {
        // A fresh vault written with the given KDF and a fixed password.
        fun blob(kdf: KdfParameters) = Kdbx.write(Kdbx.create("v", format = cheapFormat(kdf)), Credentials.password("pw"))
        val trusted = cheapArgon2(iterations = 2)
        assertTrue(KdfGuard.allows(blob(trusted), trusted))
        // Eight iterations against a trusted two, four times the cost, still pass, while nine are
        // refused.
        assertTrue(KdfGuard.allows(blob(cheapArgon2(iterations = 8)), trusted))
        assertFalse(KdfGuard.allows(blob(cheapArgon2(iterations = 9)), trusted))
        // Without a trusted KDF, a costly Argon2 blob is accepted.
        assertTrue(KdfGuard.allows(blob(cheapArgon2(iterations = 9)), null))
        // A different KDF kind is refused whatever its cost.
        assertFalse(KdfGuard.allows(blob(KdfParameters.AesKdf(1_000)), trusted))
        // Bytes that do not parse as a vault are refused even when nothing is trusted.
        assertFalse(KdfGuard.allows(ByteArray(100), null))
    }

    @Test
    fun `Json writes escaped objects, reads them back, and reports malformed input as JsonException`() {
        // Numbers come back as Double (3 becomes 3.0), and Raw text is inserted as is, then parsed
        // as a nested list.
        val text = Json.obj("p" to "q\"\\\n\u0001é", "n" to 3, "b" to true, "z" to null, "r" to Json.Raw("[1,{}]"))
        assertEquals(
            mapOf("p" to "q\"\\\n\u0001é", "n" to 3.0, "b" to true, "z" to null, "r" to listOf(1.0, emptyMap<String, Any?>())),
            Json.parse(text),
        )
        // Each string is malformed in one way. The 100,000 open brackets must also surface as
        // JsonException, not as a stack overflow.
        for (bad in listOf("", "{", "[1,", "{\"a\" 1}", "{\"a\":1,}", "\"\\u12\"", "\"\\x\"", "01", "1.", "-", "tru", "{}x",
            "\"a\nb\"", "[".repeat(100_000))) {
            // Only the first 20 characters serve as the failure message, which keeps the long
            // input out of reports.
            assertFailsWith<JsonException>(bad.take(20)) { Json.parse(bad) }
        }
        // The field readers are strict: int refuses 1.5, string refuses a number, and a missing
        // key throws instead of returning null.
        val o = asObject(Json.parse("""{"v":1.5,"s":2}"""))
        assertFailsWith<JsonException> { int(o, "v") }
        assertFailsWith<JsonException> { string(o, "s") }
        assertFailsWith<JsonException> { string(o, "missing") }
    }

    @Test
    fun `the usage report is JSON with its feature counts nested`() {
        // Three vaults fall in the "2-3" bucket, and the zero count for "unused" is left out of
        // the sent features.
        val report = UsageReport("llaves", "1.0", "linux", "es", pro = false, vaults = UsageReport.vaultsBucket(3),
            counts = mapOf("share" to 2, "unused" to 0))
        val sent = asObject(Json.parse(report.toJson()))
        assertEquals("2-3", sent["vaults"])
        assertEquals(false, sent["pro"])
        assertEquals(mapOf("share" to 2.0), sent["features"])
        // encodeCounts and parseCounts round-trip, keeping Int values.
        assertEquals(mapOf("share" to 2, "sync" to 5), UsageReport.parseCounts(UsageReport.encodeCounts(mapOf("share" to 2, "sync" to 5))))
    }
}
