/*
 * Provides end-to-end encryption for shares. `newKey` draws a random AES-256 key, `seal` encrypts
 * a payload into `[version][nonce][ciphertext||tag]`, and `link` puts the share id in the path and
 * the key in the fragment. On the receiving side, `parseLink` recovers the id and key, and `open`
 * checks and decrypts the blob, returning null on any mismatch. `seal` and `open` must use the
 * same `AAD`, version byte and sizes, or every blob fails to open.
 */
package com.obvitro.llaves.sync.share

import com.obvitro.llaves.core.crypto.secureRandomBytes
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals share payloads with AES-256-GCM under a fresh key. Only the ciphertext is uploaded; the
 * key travels in the returned link's fragment.
 */
object ShareEnvelope {
    /** Envelope-format version carried as the sealed blob's first byte. */
    const val VERSION: Byte = 1

    /** AES-256 key size in bytes — the key lives only in the share link's `#fragment`. */
    const val KEY_BYTES = 32

    /**
     * 12 bytes is the GCM nonce size; `open` reads exactly this many bytes after the version byte.
     */
    private const val NONCE_BYTES = 12

    /** GCM tag length in bits; the tag is appended to the ciphertext. */
    private const val TAG_BITS = 128

    /**
     * GCM needs no padding: the ciphertext is as long as the plaintext, and the 16-byte tag
     * follows it.
     */
    private const val AES_GCM = "AES/GCM/NoPadding"

    /** The constant additional authenticated data, binding a ciphertext to the share format. */
    internal val AAD: ByteArray = "llaves/share/v1".encodeToByteArray()

    /** A fresh 32-byte key. */
    fun newKey(): ByteArray = secureRandomBytes(KEY_BYTES)

    /** Seal [plaintext] under [key] with a fresh nonce → `[version][nonce][ciphertext||tag]`. */
    fun seal(key: ByteArray, plaintext: ByteArray): ByteArray =
        seal(key, plaintext, secureRandomBytes(NONCE_BYTES))

    /**
     * As [seal], with a caller-supplied [nonce]. **Reusing a nonce with the same key breaks
     * AES-GCM**; the two-argument [seal] overload above always draws a fresh one.
     */
    internal fun seal(key: ByteArray, plaintext: ByteArray, nonce: ByteArray): ByteArray {
        // Only the key length is checked; the nonce length is taken as given.
        require(key.size == KEY_BYTES) { "share key must be $KEY_BYTES bytes" }
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(AAD)
        // A 10-byte plaintext yields 1 + 12 + 10 + 16 = 39 bytes.
        return byteArrayOf(VERSION) + nonce + cipher.doFinal(plaintext)
    }

    /**
     * Open a blob produced by [seal]. Returns null for a key of the wrong size, a wrong version
     * byte, a truncated blob, or any blob that fails authentication.
     */
    fun open(key: ByteArray, sealed: ByteArray): ByteArray? {
        // 1 version + 12 nonce + 16 GCM tag; an empty plaintext is allowed.
        if (key.size != KEY_BYTES || sealed.size < 1 + NONCE_BYTES + TAG_BITS / 8) return null
        // The length check ran first, so `sealed[0]` exists; the shortest accepted blob is 29
        // bytes.
        if (sealed[0] != VERSION) return null
        return try {
            val cipher = Cipher.getInstance(AES_GCM)
            // The nonce is read in place from offsets 1 to 12 of the blob.
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, sealed, 1, NONCE_BYTES),
            )
            // The AAD must equal the one used in `seal`, or the tag check fails.
            cipher.updateAAD(AAD)
            // Hand the cipher the array and the range, without copying the ciphertext out.
            cipher.doFinal(sealed, 1 + NONCE_BYTES, sealed.size - 1 - NONCE_BYTES)
        } catch (_: AEADBadTagException) {
            // A wrong key or any altered byte lands here rather than yielding garbage plaintext.
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * The link to hand over. The share id rides in the path and the key in the `#fragment`,
     * which browsers do not send to the server.
     */
    fun link(pageBase: String, id: String, key: ByteArray): String {
        require(ShareId.isValid(id)) { "not a share id" }
        // A 32-byte key becomes 43 unpadded URL-safe characters, so the fragment needs no
        // escaping.
        val fragment = Base64.getUrlEncoder().withoutPadding().encodeToString(key)
        return "${pageBase.trimEnd('/')}/$id#$fragment"
    }

    /** The `(id, key)` a link carries, or null if it is not one — for pasting one back in. */
    fun parseLink(link: String): Pair<String, ByteArray>? {
        val hash = link.indexOf('#')
        // -1 means there is no `#`, and 0 means nothing precedes it; either way there is no path
        // to take an id from.
        if (hash <= 0) return null
        // No query string handling: everything before `#` is the path, and the id is its last
        // segment — `trimEnd` first so `…/share/code/` still parses.
        val id = link.substring(0, hash).trimEnd('/').substringAfterLast('/')
        if (!ShareId.isValid(id)) return null
        // The URL decoder accepts the unpadded text that `link` writes; malformed input throws and
        // becomes null.
        val key = runCatching { Base64.getUrlDecoder().decode(link.substring(hash + 1)) }.getOrNull()
        // Only a key of exactly KEY_BYTES counts.
        if (key == null || key.size != KEY_BYTES) return null
        return id to key
    }
}
