/*
 * Encrypts a share payload under a one-off key and uploads only the sealed bytes, putting the key
 * into the link it returns. `share` makes the key, seals the encoded payload, rejects an oversized
 * blob locally, then calls `ShareClient.create` and maps its Ok or Err result to an Outcome. The
 * key and plaintext buffers are zeroed in a finally block on every path, including the early
 * return and exceptions.
 */
package com.obvitro.llaves.sync.share

/**
 * Encrypted sharing, end to end:
 *   payload -> sealed under a fresh random key -> ciphertext uploaded through the
 *   [ShareClient], key carried in the returned link.
 *
 * The server only ever receives the ciphertext; expiry and the view limit are
 * passed along with it.
 */
public class ShareService(
    private val client: ShareClient,
    private val pageUrl: String = "https://share.example/s",
) {
    public sealed interface Outcome {
        public data class Shared(val link: String, val id: String, val expiresAt: String, val maxViews: Int) : Outcome
        public data class Failed(val status: Int, val message: String) : Outcome {
            public val offline: Boolean get() = status == 0
            /**
             * `refused` covers 400, 413 and 429, including the local size rejection in `share`, so
             * callers can tell a refused request apart from an offline failure.
             */
            public val refused: Boolean get() = status == 413 || status == 429 || status == 400
        }
    }

    /**
     * Encrypt + upload a [payload], asking for at most [maxViews] opens and an
     * expiry [expiresSeconds] later. The key and plaintext are wiped afterwards.
     */
    public fun share(payload: SharePayload, expiresSeconds: Int = ShareLimits.DEFAULT_EXPIRY, maxViews: Int = ShareLimits.DEFAULT_VIEWS): Outcome {
        val key = ShareEnvelope.newKey()
        val plaintext = payload.encode().encodeToByteArray()
        try {
            val blob = ShareEnvelope.seal(key, plaintext)
            // The check runs after sealing, so the limit applies to the ciphertext with the
            // envelope's overhead. Returning 413 here sets `refused` without any network call.
            if (blob.size > ShareLimits.MAX_BLOB_BYTES) return Outcome.Failed(413, "too large")
            // `maxViews` in Shared echoes the requested value, not one read back from the server.
            return when (val r = client.create(blob, expiresSeconds, maxViews)) {
                is ShareClient.Result.Ok -> Outcome.Shared(
                    ShareEnvelope.link(pageUrl, r.value.id, key), r.value.id, r.value.expiresAt, maxViews,
                )
                is ShareClient.Result.Err -> Outcome.Failed(r.status, r.message)
            }
        } finally {
            // The link string is built before finally runs, so zeroing the key cannot alter the
            // returned Outcome.
            key.fill(0)
            plaintext.fill(0)
        }
    }
}
