/*
 * Checks sharing without a server. A fake transport captures the uploaded blob, and the test opens
 * it with the key from the returned link to see what was shared. It also checks that
 * SharePayload.decode returns null for broken JSON, the wrong version or the wrong field types.
 */
package com.obvitro.llaves.sync.share

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.sync.HttpResponse
import com.obvitro.llaves.sync.HttpTransport
import com.obvitro.llaves.sync.Json
import com.obvitro.llaves.sync.asObject
import com.obvitro.llaves.sync.string
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ShareTest {
    @Test
    fun `a shared entry opens from its link, and only the sealed blob is uploaded`() {
        val id = "AbCdEfGhIjKlMnOpQrStUv"
        var uploaded = ByteArray(0)
        // Decodes the Base64 "blob" field of the request body and answers with a fixed id and
        // expiry.
        val transport = HttpTransport { request ->
            uploaded = Base64.getDecoder().decode(string(asObject(Json.parse(request.body!!)), "blob"))
            HttpResponse(200, Json.obj("id" to id, "expires_at" to "2030-01-01T00:00:00Z"))
        }
        // Besides the standard fields, there is a protected PIN and a one-time-password secret, to
        // see which custom fields are included.
        val entry = Entry(
            uuid = "e1", iconId = 0,
            fields = listOf(
                EntryField("Title", "Bank", false), EntryField("UserName", "ana", false),
                EntryField("Password", "p\"w\\", true), EntryField("Notes", "not shared", false),
                EntryField("PIN", "1234", true), EntryField("TimeOtp-Secret-Base32", "JBSWY3DP", true),
            ),
        )
        // Links are built on the separate share base URL passed here.
        val shared = ShareService(ShareClient("http://localhost:1", transport), "http://localhost:1/s")
            .share(SharePayload.of(entry, ShareInclude(customFields = true)))
        shared as ShareService.Outcome.Shared
        val (linkId, key) = ShareEnvelope.parseLink(shared.link)!!
        assertEquals(id, linkId)
        // The captured upload opens only with the key carried in the link.
        val received = SharePayload.decode(ShareEnvelope.open(key, uploaded)!!.decodeToString())
        // Notes and the one-time-password secret are left out, only PIN comes through with
        // customFields, and the quote and backslash in the password survive.
        assertEquals(SharePayload("Bank", "ana", "p\"w\\", fields = mapOf("PIN" to "1234")), received)
    }

    @Test
    fun `a share that isn't JSON or of another version decodes to null`() {
        // Truncated JSON, an unknown version and a non-string title each decode to null.
        assertNull(SharePayload.decode("{\"v\":1,"))
        assertNull(SharePayload.decode("""{"v":2,"title":"x"}"""))
        assertNull(SharePayload.decode("""{"v":1,"title":5}"""))
    }
}
