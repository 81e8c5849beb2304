/*
 * Turns relay error results into sentences for people and offers checks that classify failures.
 * describe picks a message by status, lets the caller's SyncCall choose between meanings for 401
 * and 409, and otherwise prefers the server's own error text before a generic line naming the
 * status. sessionEnded and vaultGone compare a Failed message for exact equality with these
 * constants, so failures must carry these exact strings to be recognized.
 *
 * Wraps the sync server's HTTP API: every public call builds a JSON body, hands it to the private
 * send, and turns the response into a typed value through the Result.map extension. send adds the
 * bearer token and content type, runs the request through the injected HttpTransport, sorts
 * statuses into Result.Ok or Result.Err, and records clock skew from any response that reports
 * server time. Parsing inside map is guarded, so a malformed body becomes Result.Err(-1, ...)
 * rather than an exception. Vault ids are checked against a UUID pattern before they are put into
 * a path. putVault and createVault share the 413 rewrite in sizedIfTooLarge.
 */
package com.obvitro.llaves.sync

import java.util.Base64

const val SUBSCRIPTION_REQUIRED = "Hosted sync needs an active subscription"
private const val VAULT_NOT_FOUND = "not found"
const val SIGNED_OUT = "Signed out \u2014 sign in again"

/**
 * The server speaks status codes and JSON; a person needs a sentence saying what
 * happened and what to do about it. These are those sentences.
 */
fun SyncClient.Result.Err.describe(call: SyncCall = SyncCall.DATA): String = when (status) {
    // A 402 gives the same sentence for every call, and it ignores any server text.
    402 -> SUBSCRIPTION_REQUIRED
    // Rate limiting always shows this fixed advice, whatever the server sent.
    429 -> "Too many tries — wait a few minutes and try again"
    // Only the server's own non-blank text is shown; otherwise a fixed message.
    409 -> if (call == SyncCall.REGISTER) "That account name is already taken"
        else serverError() ?: "Sync server error 409"
    // Gateway errors: the server's text if it has any, otherwise a generic notice.
    502, 503, 504 -> serverError() ?: "The sync server isn't available right now — try again later"
    // Bytes arrived but weren't a recognizable response.
    -1 -> "The sync server sent an unexpected response"
    // The server couldn't be reached, so there is no text to pass through.
    0 -> "Could not reach the sync server"
    // On data calls a 401 means the session ended; on sign-in or register it means the
    // credentials were refused.
    401 -> if (call == SyncCall.DATA) SIGNED_OUT
        else "Wrong account name or password, or the account no longer exists"
    else -> serverError() ?: "Sync server error $status"
}

/**
 * Reads an "error" field from message parsed as JSON. Any failure while parsing or reading it, or
 * blank text, yields null, so callers fall back to fixed wording.
 */
private fun SyncClient.Result.Err.serverError(): String? = runCatching {
    stringOrNull(asObject(Json.parse(message)), "error")
}.getOrNull()?.takeIf { it.isNotBlank() }

/** The server refused because hosted sync needs a subscription (402). */
val SyncClient.Result.Err.needsSubscription: Boolean get() = status == 402

/** The failure was a missing vault. */
val SyncService.Outcome.Failed.vaultGone: Boolean get() = message == VAULT_NOT_FOUND

/** The failure was the session ending. */
val SyncService.Outcome.Failed.sessionEnded: Boolean get() = message == SIGNED_OUT

/** The relay's bare "wrong password" on a 401, as opposed to an expired session. */
val SyncClient.Result.Err.isWrongPassword: Boolean
    get() = status == 401 && serverError() == "wrong password"

/** Client for the sync server's HTTP API. */
class SyncClient(
    baseUrl: String,
    private val transport: HttpTransport = UrlConnectionTransport(),
    /** Epoch-millis now, used to compute [clockSkewMillis]. */
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    val baseUrl: String = baseUrl.trimEnd('/')

    /**
     * Estimated `server - client` clock offset in ms, learned from the server time
     * a response reports. Null until a response carries one.
     */
    @Volatile var clockSkewMillis: Long? = null
        // Only send writes this. @Volatile makes a value written on the thread that made a call
        // visible to readers on other threads. Example: server reports 10_000 and nowMillis()
        // returns 9_000, so the skew is 1_000.
        private set

    /** A fetched vault: id, version, encrypted label and blob. */
    class VaultData(val id: String, val version: Int, val labelEnc: ByteArray, val blob: ByteArray)

    /** Outcome of [putVault]. */
    sealed interface PushOutcome {
        /**
         * Updated.version is the server's new version, which becomes the next baseVersion; storage
         * is null when the reply has no usable storage block.
         */
        data class Updated(val version: Int, val storage: StorageUse? = null) : PushOutcome
        data object Conflict : PushOutcome
        /**
         * status is the HTTP status, -1 for an unexpected or unparseable response, or 0 when the
         * server could not be reached, following send and map.
         */
        data class Failed(val status: Int, val message: String) : PushOutcome
    }

    /** A vault label + version without its blob. */
    class VaultMeta(val id: String, val labelEnc: ByteArray, val version: Int, val size: Int, val updatedAt: String)

    /** An account. */
    data class Account(val id: String, val handle: String)

    /** Recovery-code + recovery-email state. */
    data class Recovery(val code: Boolean, val email: String?, val emailVerified: Boolean, val emailAvailable: Boolean)

    /** Result of [accountStatus]: identity, the billing reference, the plan state. */
    data class AccountStatus(
        val account: Account,
        val billingRef: String,
        val subscription: Subscription,
        val recovery: Recovery? = null,
        /** Storage used/quota. Null when the server sends none. */
        val storage: StorageUse? = null,
    )

    /** The subscription state as the server reports it. */
    data class Subscription(
        val required: Boolean,
        val active: Boolean,
        val source: String? = null,
        val product: String? = null,
        val state: String? = null,
        val expiresAt: String? = null,
    ) {
        /** True when the client may sync: the plan is active, or none is required. */
        val maySync: Boolean get() = active || !required
    }

    /** A returned session. */
    class Session(val token: String, val account: Account, val labelKeyPw: ByteArray? = null)

    // Err.status follows fixed conventions: a real HTTP status (including 304), -1 when a response
    // was unexpected or failed to parse, and 0 when the request itself threw. message is usually
    // the raw response body.
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Err(val status: Int, val message: String) : Result<Nothing>
    }

    // --- API calls -------------------------------------------------------

    fun register(handle: String, authSecret: String): Result<Session> =
        send("POST", "/auth/register", body = Json.obj("handle" to handle, "password" to authSecret))
            .map(::parseSession)

    // Same body shape as register; only the path differs. parseSession reads token, account and
    // the optional wrapped label key.
    fun login(handle: String, authSecret: String): Result<Session> =
        send("POST", "/auth/login", body = Json.obj("handle" to handle, "password" to authSecret))
            .map(::parseSession)

    // map { } drops the body, so any 2xx reply counts as success whatever it contains.
    fun logout(token: String): Result<Unit> = send("POST", "/auth/logout", token).map { }

    fun logoutAll(token: String): Result<Unit> = send("POST", "/auth/logout-all", token).map { }

    /** Permanently delete the signed-in account. [authSecret] is sent as the
     *  password to re-authenticate the request. */
    fun deleteAccount(token: String, authSecret: String): Result<Unit> =
        send("POST", "/account/delete", token, body = Json.obj("password" to authSecret)).map { }

    // Rows whose id is not UUID-shaped are dropped one by one, but if any kept row fails to parse,
    // map turns the whole list into Err(-1).
    fun listVaults(token: String): Result<List<VaultMeta>> =
        send("GET", "/vaults", token).map { body ->
            asArray(Json.parse(body)).mapNotNull { entry ->
                val o = asObject(entry)
                val id = string(o, "id")
                // A row whose id isn't vault-id shaped carries nothing we can act on.
                if (!isVaultId(id)) null
                else VaultMeta(
                    id = id,
                    labelEnc = b64d(string(o, "label_enc")),
                    version = int(o, "version"),
                    size = int(o, "size"),
                    updatedAt = string(o, "updated_at"),
                )
            }
        }

    /**
     * Create a vault. [blob] is the encrypted payload. Returns the server-minted
     * id + starting version. A 413 for a too-large [blob] gets a sized message.
     */
    fun createVault(token: String, labelEnc: ByteArray, blob: ByteArray): Result<Pair<String, Int>> =
        sizedIfTooLarge(
            send("POST", "/vaults", token, body = Json.obj(
                "label_enc" to b64e(labelEnc), "blob" to b64e(blob),
            )),
            bytes = blob.size,
        ).map { body ->
            val o = asObject(Json.parse(body))
            // The minted id is returned as is; later calls still pass it through vaultPath, which
            // rejects any id that is not UUID-shaped.
            string(o, "id") to int(o, "version")
        }

    // vaultPath is evaluated before send runs, so a malformed id throws IllegalArgumentException
    // to the caller instead of returning a Result.
    fun getVault(token: String, id: String): Result<VaultData> =
        send("GET", vaultPath(id), token).map(::parseVault)

    /**
     * Fetch the vault only if its version differs from [knownVersion].
     *
     * Sends `If-None-Match: "<knownVersion>"`. On 304 returns [Result.Ok] with
     * null -- the device can skip the download and the decrypt entirely.
     *
     * The 304 arrives as [Result.Err] with status 304 from [send]; this maps it
     * to an [Result.Ok] carrying null, because "unchanged" is not a failure. A
     * genuine error (auth, 404, network) is surfaced unchanged so callers can
     * tell "no new version" apart from "could not check".
     */
    fun getVaultIfNewer(token: String, id: String, knownVersion: Int): Result<VaultData?> {
        // The version is wrapped in double quotes to form an ETag, e.g. knownVersion 7 sends
        // If-None-Match: "7".
        val r = send(
            "GET",
            vaultPath(id),
            token,
            headers = mapOf("if-none-match" to "\"$knownVersion\""),
        )
        // Only 304 becomes Ok(null); a 200 is parsed like getVault, and every other Err, including
        // -1 and 0, is passed through.
        return when (r) {
            is Result.Ok -> r.map(::parseVault)
            is Result.Err ->
                if (r.status == 304) Result.Ok(null)
                else r
        }
    }

    // Both label_enc and blob are base64-decoded here, so a bad encoding throws, and map turns
    // that into Err(-1).
    private fun parseVault(body: String): VaultData {
        val o = asObject(Json.parse(body))
        return VaultData(
            id = string(o, "id"),
            version = int(o, "version"),
            labelEnc = b64d(string(o, "label_enc")),
            blob = b64d(string(o, "blob")),
        )
    }

    /**
     * Write a vault blob with optimistic concurrency. [baseVersion] is the
     * version you last synced. Returns [PushOutcome.Conflict] (HTTP 409) if the
     * server moved on.
     */
    fun putVault(
        token: String,
        id: String,
        baseVersion: Int,
        blob: ByteArray,
        labelEnc: ByteArray? = null,
    ): PushOutcome {
        // label_enc is left out of the body entirely when labelEnc is null, rather than being sent
        // as a null value.
        val fields = buildList {
            add("base_version" to baseVersion)
            add("blob" to b64e(blob))
            if (labelEnc != null) add("label_enc" to b64e(labelEnc))
        }
        // The list becomes a vararg of pairs, so the JSON keys keep the order in which they were
        // added.
        val r = send("PUT", vaultPath(id), token, body = Json.obj(*fields.toTypedArray()))
        return when (r) {
            is Result.Ok -> runCatching {
                val o = asObject(Json.parse(r.value))
                PushOutcome.Updated(int(o, "version"), parseStorage(o))
            }.getOrElse { PushOutcome.Failed(-1, "bad response: ${it.message}") }
            is Result.Err -> when (r.status) {
                // Conflict carries no body, and the caller must fetch again to learn the newer
                // version.
                409 -> PushOutcome.Conflict
                else -> {
                    // The cast always holds: r is an Err here, and sizedIfTooLarge returns either
                    // a new Err(413) or r unchanged.
                    val err = sizedIfTooLarge(r, bytes = blob.size) as Result.Err
                    PushOutcome.Failed(err.status, err.message)
                }
            }
        }
    }

    /**
     * The server rejected the body as too large, so replace its raw byte-cap
     * message with the SIZED plain-language one [SyncMessage.tooLarge] builds from
     * the server's own cap. Any other result passes through untouched. Shared by
     * [createVault] and [putVault], the two calls that SEND a blob.
     */
    private fun sizedIfTooLarge(r: Result<String>, bytes: Int): Result<String> =
        if (r is Result.Err && r.status == 413 &&
            r.serverError() == SyncMessage.TOO_LARGE.english
        ) {
            // The new message is itself a JSON object with an "error" key, the same shape as the
            // server body it replaces. The limit is null when the 413 body had no positive
            // max_bytes.
            Result.Err(413, Json.obj("error" to SyncMessage.tooLarge(bytes.toLong(), serverLimit(r))))
        } else {
            // Covers any Ok, any non-413 Err, and any 413 whose error text differs from the known
            // too-large message.
            r
        }

    /** The byte cap the server reported in a 413 body, or null if it is absent
     *  or not positive. */
    private fun serverLimit(err: Result.Err): Long? =
        runCatching { long(asObject(Json.parse(err.message)), "max_bytes") }
            .getOrNull()?.takeIf { it > 0 }

    // Also goes through vaultPath, so a non-UUID id throws before any request is sent.
    fun deleteVault(token: String, id: String): Result<Unit> =
        send("DELETE", vaultPath(id), token).map { }

    /** The account's sync status, its billing reference, and the plan state. */
    fun accountStatus(token: String): Result<AccountStatus> =
        send("GET", "/account", token).map { body ->
            val o = asObject(Json.parse(body))
            // account and subscription must be present objects, or parsing fails. recovery is
            // optional: it is parsed only when it is a map, otherwise it is null.
            val acc = asObject(o["account"])
            AccountStatus(
                account = Account(string(acc, "id"), string(acc, "handle")),
                billingRef = string(o, "billing_ref"),
                subscription = parseSubscription(asObject(o["subscription"])),
                recovery = (o["recovery"] as? Map<*, *>)?.let { parseRecovery(asObject(it)) },
                storage = parseStorage(o),
            )
        }

    /** Unpack a response's `storage` block (used/max bytes). Null when absent
     *  or malformed. */
    private fun parseStorage(o: Map<String, Any?>): StorageUse? =
        (o["storage"] as? Map<*, *>)?.let {
            // A missing or non-numeric used_bytes or max_bytes gives null storage instead of
            // failing the whole response.
            runCatching { StorageUse(long(asObject(it), "used_bytes"), long(asObject(it), "max_bytes")) }.getOrNull()
        }

    /** Sends the Google Play purchase token; returns the plan state the server reports. */
    fun verifyPlayPurchase(token: String, purchaseToken: String): Result<Subscription> =
        send("POST", "/billing/play", token, body = Json.obj("purchase_token" to purchaseToken))
            .map { parseSubscription(asObject(Json.parse(it))) }

    /** Whether the sync server answers `/healthz` with success. Sends no token. */
    fun health(): Boolean = send("GET", "/healthz") is Result.Ok

    /** Set (or rotate) the recovery code, uploading the label key wrapped for it. */
    fun setRecoveryCode(
        token: String, authSecret: String, recoverySecret: String, labelKeyRc: ByteArray,
    ): Result<Recovery> =
        send("PUT", "/account/recovery-code", token, body = Json.obj(
            "password" to authSecret, "recovery_secret" to recoverySecret,
            "label_key_rc" to b64e(labelKeyRc),
        )).map(::recoveryOf)

    /** Remove the recovery code. */
    fun removeRecoveryCode(token: String, authSecret: String): Result<Recovery> =
        send("POST", "/account/recovery-code/remove", token, body = Json.obj("password" to authSecret))
            .map(::recoveryOf)

    /** Set (or rotate) the recovery email. */
    fun setRecoveryEmail(token: String, authSecret: String, email: String, lang: String): Result<Recovery> =
        send("POST", "/account/email", token, body = Json.obj(
            "password" to authSecret, "email" to email, "lang" to lang,
        )).map(::recoveryOf)

    /** Verify the recovery email with the code the server sent. */
    fun verifyRecoveryEmail(token: String, code: String): Result<Recovery> =
        send("POST", "/account/email/verify", token, body = Json.obj("code" to code))
            .map(::recoveryOf)

    /** Remove the recovery email. */
    fun removeRecoveryEmail(token: String, authSecret: String): Result<Recovery> =
        send("POST", "/account/email/remove", token, body = Json.obj("password" to authSecret))
            .map(::recoveryOf)

    /** Fetch the label-recovery key by proving possession of the recovery code. */
    fun recoveryLabelKey(handle: String, recoverySecret: String): Result<ByteArray?> =
        send("POST", "/auth/recover/key", body = Json.obj(
            "handle" to handle, "recovery_secret" to recoverySecret,
        )).map { body ->
            stringOrNull(asObject(Json.parse(body)), "label_key_rc")?.let { b64d(it) }
        }

    /** Reset the password with the recovery code, sending the label key wrapped
     *  for the new password. */
    fun recover(
        handle: String, recoverySecret: String, newAuthSecret: String, labelKeyPw: ByteArray,
    ): Result<Session> =
        send("POST", "/auth/recover", body = Json.obj(
            "handle" to handle, "recovery_secret" to recoverySecret,
            "new_password" to newAuthSecret, "label_key_pw" to b64e(labelKeyPw),
        )).map(::parseSession)

    /** Ask the server to start a password reset for [handle]. */
    fun forgotPassword(handle: String, lang: String): Result<Unit> =
        send("POST", "/auth/forgot", body = Json.obj("handle" to handle, "lang" to lang))
            .map { }

    // Unlike forgotPassword, this returns a full Session, so a successful reset also signs the
    // user in.
    fun resetPassword(handle: String, code: String, newAuthSecret: String): Result<Session> =
        send("POST", "/auth/reset", body = Json.obj(
            "handle" to handle, "code" to code, "new_password" to newAuthSecret,
        )).map(::parseSession)

    // Builds on vaultPath, so the id check applies before "/label" is appended.
    fun setLabel(token: String, id: String, labelEnc: ByteArray): Result<Unit> =
        send("PUT", "${vaultPath(id)}/label", token, body = Json.obj("label_enc" to b64e(labelEnc)))
            .map { }

    // --- plumbing --------------------------------------------------------

    private fun vaultPath(id: String): String {
        // matches requires the whole string to fit the pattern, so no slash, query text or extra
        // segment can reach the path.
        require(isVaultId(id)) { "not a vault id" }
        return "/vaults/$id"
    }

    // The token is sent only as a bearer header; calls made before sign-in pass none.
    private fun send(
        method: String,
        path: String,
        token: String? = null,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): Result<String> {
        // Caller headers are added last, so a caller key that matches in case replaces
        // authorization or content-type.
        val allHeaders = buildMap {
            if (token != null) put("authorization", "Bearer $token")
            if (body != null) put("content-type", "application/json")
            putAll(headers)
        }
        return try {
            // Any exception thrown here or while reading the response is caught below, so send
            // itself never throws.
            val res = transport.execute(HttpRequest(method, baseUrl + path, allHeaders, body))
            // Learn clock skew from any response that advertises its time.
            res.serverTimeMillis?.let { clockSkewMillis = it - nowMillis() }
            // 2xx gives Ok with the raw body; 304 keeps its status for getVaultIfNewer; other 3xx
            // give -1 with a message built here; any other status keeps the server body as its
            // message.
            when (res.status) {
                in 200..299 -> Result.Ok(res.body)
                // 304 is surfaced distinctly so getVaultIfNewer can map it to
                // "unchanged"; everything else still treats it as an error.
                304 -> Result.Err(304, res.body)
                in 300..399 ->
                    Result.Err(-1, "unexpected redirect (${res.status})")
                else -> Result.Err(res.status, res.body)
            }
        } catch (e: UnexpectedResponseException) {
            // The server misbehaved. Carry its message, not an HTTP status.
            Result.Err(-1, e.message ?: "unexpected response")
        } catch (e: Exception) {
            // Status 0 marks a failure to complete the request, kept apart from -1 for a response
            // that arrived but was unexpected. The more specific catch comes first so it gets -1.
            Result.Err(0, e.message ?: "could not reach the sync server")
        }
    }

    /** Apply [transform] to a successful result, mapping a parse failure to an
     *  error rather than letting an exception escape the [Result] contract. */
    private fun <T, R> Result<T>.map(transform: (T) -> R): Result<R> = when (this) {
        is Result.Ok -> try {
            // Any exception from transform, such as a missing field or bad base64, is caught, so
            // callers always get a Result.
            Result.Ok(transform(value))
        } catch (e: Exception) {
            // The status is -1, the same code send uses for unexpected responses, so callers
            // cannot tell the two apart by status.
            Result.Err(-1, "bad response: ${e.message}")
        }
        is Result.Err -> this
    }

    /** Unpack a subscription block -- the one shape shared by /account and the
     *  Play verify. */
    private fun parseSubscription(o: Map<String, Any?>): Subscription = Subscription(
        required = o["required"] == true,
        active = o["active"] == true,
        source = stringOrNull(o, "source"),
        product = stringOrNull(o, "product"),
        state = stringOrNull(o, "state"),
        expiresAt = stringOrNull(o, "expires_at"),
    )

    // token and the account block are required; label_key_pw is optional and base64-decoded only
    // when present.
    private fun parseSession(body: String): Session {
        val o = asObject(Json.parse(body))
        val acc = asObject(o["account"])
        return Session(
            token = string(o, "token"),
            account = Account(string(acc, "id"), string(acc, "handle")),
            labelKeyPw = stringOrNull(o, "label_key_pw")?.let { b64d(it) },
        )
    }

    /** `{code, email, emailVerified, emailAvailable}` -- shared by the recovery
     *  email/code change endpoints, which all return the updated state. */
    internal fun recoveryOf(body: String): Recovery =
        parseRecovery(asObject(Json.parse(body)))

    // Flags compare with == true, so a missing, null or non-boolean field reads as false rather
    // than failing the parse.
    private fun parseRecovery(o: Map<String, Any?>): Recovery = Recovery(
        code = o["code"] == true,
        email = stringOrNull(o, "email"),
        emailVerified = o["email_verified"] == true,
        emailAvailable = o["email_available"] == true,
    )

    // Standard (not URL-safe) base64 with padding, used for every binary field sent.
    private fun b64e(bytes: ByteArray): String = b64.encodeToString(bytes)
    // Decoding invalid base64 throws IllegalArgumentException, which map turns into Err(-1) when
    // it happens during parsing.
    private fun b64d(s: String): ByteArray = unb64.decode(s)

    private val b64: Base64.Encoder = Base64.getEncoder()
    private val unb64: Base64.Decoder = Base64.getDecoder()

    companion object {
        // Five hyphen-separated groups of 8-4-4-4-12 hex digits in either case, e.g.
        // "123e4567-E89B-12d3-a456-426614174000" matches.
        private val UUID_SHAPE = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}",
            RegexOption.IGNORE_CASE,
        )

        /** Whether [id] is shaped like a vault UUID. */
        fun isVaultId(id: String): Boolean = id.matches(UUID_SHAPE)
    }
}
