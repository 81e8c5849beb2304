package com.obvitro.llaves.sync.share

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.otp.Totp
import com.obvitro.llaves.sync.Json
import com.obvitro.llaves.sync.JsonException
import com.obvitro.llaves.sync.asObject
import com.obvitro.llaves.sync.stringOrNull
import java.net.URLEncoder

/**
 * The parts of an entry selected for sharing, serialized as a versioned JSON object.
 *
 * Custom fields travel as a nested object; OTP settings travel as one `otpauth://` URI
 * in [totp] instead of as custom fields.
 */
data class SharePayload(
    val title: String,
    val username: String? = null,
    val password: String? = null,
    val url: String? = null,
    val notes: String? = null,
    val fields: Map<String, String> = emptyMap(),
    val totp: String? = null,
) {
    /** Serialize to a JSON string (see [decode]); null values and an empty [fields] map are left out. */
    fun encode(): String {
        // The version and title are always written first; the title is written even when it is
        // empty.
        val pairs = mutableListOf<Pair<String, Any?>>("v" to VERSION, "title" to title)
        username?.let { pairs.add("username" to it) }
        password?.let { pairs.add("password" to it) }
        url?.let { pairs.add("url" to it) }
        notes?.let { pairs.add("notes" to it) }
        // An empty map writes no `fields` key, and `decode` reads a missing `fields` key as an
        // empty map.
        if (fields.isNotEmpty()) {
            // Custom fields as a nested object.
            pairs.add("fields" to Json.Raw(Json.obj(*fields.toList().toTypedArray())))
        }
        totp?.let { pairs.add("totp" to it) }
        return Json.obj(*pairs.toTypedArray())
    }

    companion object {
        /**
         * `encode` writes this number and `decode` rejects any other value, so a change to the
         * format must raise it.
         */
        const val VERSION = 1

        /**
         * Build the shared payload from an [Entry] and the user's [include] selection,
         * passing each shared value through [resolve].
         *
         * `otp`/`TimeOtp-*`/`HmacOtp-*` fields are never shared as custom fields; TOTP is
         * carried as one `otpauth://` [SharePayload.totp] URI instead.
         */
        fun of(entry: Entry, include: ShareInclude, resolve: (String) -> String = { it }): SharePayload =
            SharePayload(
                title = resolve(entry.title ?: ""),
                username = if (include.username) entry.username?.let(resolve) else null,
                password = if (include.password) entry.password?.let(resolve) else null,
                url = if (include.url) entry.url?.let(resolve) else null,
                notes = if (include.notes) entry.notes?.let(resolve) else null,
                fields =
                    if (include.customFields) {
                        // OTP keys are dropped even when `include.totp` is false, so an OTP secret
                        // can only be shared through the `totp` URI.
                        entry.customFields
                            .filterNot { isOtpField(it.key) }
                            .associate { it.key to resolve(it.value) }
                    } else {
                        emptyMap()
                    },
                totp = if (include.totp) otpUri(entry) else null,
            )

        /**
         * An `otpauth://` URI for the entry's TOTP, or `null` when the entry has no usable
         * TOTP config. A raw `otp` field holding an `otpauth://` URI is passed on as is;
         * otherwise the URI is built from the `TimeOtp-*` fields.
         */
        private fun otpUri(entry: Entry): String? {
            // `Totp.fromEntry` acts as a gate: no URI is produced unless the entry yields a TOTP
            // config.
            if (Totp.fromEntry(entry) == null) return null
            val rawUri = entry.field("otp")
            // The prefix check ignores case, and the raw URI is returned unchanged with all its
            // parameters.
            if (rawUri != null && rawUri.startsWith("otpauth://", ignoreCase = true)) return rawUri
            val secret = entry.field("TimeOtp-Secret-Base32") ?: return null
            return buildString {
                // `URLEncoder` encodes spaces as "+", which are turned into %20 for the URI path,
                // so "My Bank" becomes "My%20Bank".
                append("otpauth://totp/").append(URLEncoder.encode(entry.title ?: "", Charsets.UTF_8).replace("+", "%20"))
                // Spaces are removed from the secret, so "ABCD EFGH" becomes "ABCDEFGH".
                append("?secret=").append(secret.replace(" ", ""))
                // Values are trimmed, so " 8 " adds "&digits=8"; a non-numeric value leaves the
                // parameter out.
                entry.field("TimeOtp-Length")?.trim()?.toIntOrNull()?.let { append("&digits=").append(it) }
                entry.field("TimeOtp-Period")?.trim()?.toIntOrNull()?.let { append("&period=").append(it) }
            }
        }

        /** Whether [key] holds OTP config: `otp`, `TimeOtp-*` or `HmacOtp-*`. */
        private fun isOtpField(key: String): Boolean =
            key.equals("otp", ignoreCase = true) ||
                key.startsWith("TimeOtp-", ignoreCase = true) ||
                key.startsWith("HmacOtp-", ignoreCase = true)

        /**
         * Parse a received JSON string. Null if it is not valid JSON or not of [VERSION].
         * Field entries whose key or value is not a string are skipped.
         */
        fun decode(json: String): SharePayload? {
            return try {
                val v = asObject(Json.parse(json))
                // The version is read as a Double, so 1 arrives as 1.0. A missing or non-numeric `v`
                // gives null, which never equals `VERSION`.
                if ((v["v"] as? Double)?.toInt() != VERSION) return null
                val fields = (v["fields"] as? Map<*, *>)?.entries
                    ?.mapNotNull { (k, fv) -> if (k is String && fv is String) k to fv else null }
                    ?.toMap() ?: emptyMap()
                // A missing title becomes an empty string, which matches `encode`, where the title is
                // always present.
                SharePayload(
                    title = stringOrNull(v, "title").orEmpty(),
                    username = stringOrNull(v, "username"),
                    password = stringOrNull(v, "password"),
                    url = stringOrNull(v, "url"),
                    notes = stringOrNull(v, "notes"),
                    fields = fields,
                    totp = stringOrNull(v, "totp"),
                )
            } catch (e: JsonException) {
                // Any `JsonException` thrown while parsing or reading the object makes the whole
                // payload null.
                null
            }
        }
    }
}
