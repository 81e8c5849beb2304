/*
 * A STAND-IN for the sync server, which can't be had: a small in-memory HTTP server on a loopback
 * port, written from the calls the sync client (SyncClient, ShareClient, UsageClient) makes and
 * the replies it parses. Accounts, sessions, vaults with versions, recovery codes, recovery e-mail
 * with mailed codes, shares and usage reports are kept in memory and lost on stop. Mail is not
 * sent: each code goes to the outbox, printed on standard output. Billing is a stand-in too: it
 * answers unpaid, and nothing here ever marks an account paid; only a test may set Account.paid.
 * Errors are {"error": "..."} bodies; every reply carries a Date header.
 */
package com.obvitro.llaves.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

/** The sync server stand-in; [start] runs one, [stop] ends it. */
class SyncServerStandIn private constructor(private val server: HttpServer) {

    /** An account. [paid] starts false and only a test sets it: the billing stand-in answers unpaid. */
    class Account(val id: String, val handle: String, internal var password: String) {
        @Volatile var paid: Boolean = false
        internal val billingRef: String = UUID.randomUUID().toString()
        internal var labelKeyPw: String? = null
        internal var recoverySecret: String? = null
        internal var labelKeyRc: String? = null
        internal var email: String? = null
        internal var emailVerified = false
        internal var emailCode: Code? = null
        internal var resetCode: Code? = null
    }

    /** A mailed eight-digit code, good until [expiresAt] and for one use. */
    class Code(val digits: String, val expiresAt: Instant)

    /** A message in the outbox: the [code] mailed to [to]. */
    data class Mail(val to: String, val code: String)

    private class Vault(val id: String, val owner: Account, var labelEnc: String, var blob: String, var size: Int) {
        var version = 1
        var updatedAt: Instant = Instant.now()
    }

    private class Share(val blob: String, val expiresAt: Instant, var viewsLeft: Int)

    private class Reply(val status: Int, val body: String?)

    private class Refused(val status: Int, val error: String, val maxBytes: Int? = null) : Exception(error)

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val vaults = LinkedHashMap<String, Vault>()
    private val shares = HashMap<String, Share>()
    private val mails = ArrayList<Mail>()
    private val reports = ArrayList<JSONObject>()
    private val random = SecureRandom()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The account registered under [handle], if any. */
    fun account(handle: String): Account? = synchronized(this) { accounts[handle] }

    /** Everything "mailed" so far, oldest first. */
    val outbox: List<Mail> get() = synchronized(this) { mails.toList() }

    /** The usage reports received so far. */
    val usageReports: List<JSONObject> get() = synchronized(this) { reports.toList() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: Refused) {
            Reply(e.status, JSONObject().put("error", e.error).putOpt("max_bytes", e.maxBytes).toString())
        } catch (e: JSONException) {
            Reply(400, error("bad request"))
        } catch (e: IllegalArgumentException) {
            Reply(400, error("bad request"))
        } catch (e: Exception) {
            Reply(500, error("internal error"))
        }
        ex.use {
            val bytes = reply.body?.encodeToByteArray()
            if (bytes != null) it.responseHeaders.set("content-type", "application/json")
            it.sendResponseHeaders(reply.status, if (bytes == null) -1 else bytes.size.toLong())
            if (bytes != null) it.responseBody.write(bytes)
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val id = path.getOrNull(1)
        // "/vaults/<id>/label" becomes "/vaults/{id}/label".
        val route = ex.requestMethod + " " + path.mapIndexed { i, s ->
            if (i == 1 && path[0] in setOf("vaults", "share")) "{id}" else s
        }.joinToString("/", "/")
        val body by lazy { JSONObject(ex.requestBody.readBytes().decodeToString()) }
        return when (route) {
            "GET /healthz" -> ok(JSONObject().put("ok", true))

            // --- accounts ---
            "POST /auth/register" -> {
                val handle = body.getString("handle")
                val password = body.getString("password")
                require(handle.isNotBlank() && password.isNotBlank())
                if (handle in accounts) refuse(409, "handle already taken")
                val account = Account(UUID.randomUUID().toString(), handle, password)
                accounts[handle] = account
                ok(session(account))
            }
            "POST /auth/login" -> {
                val account = accounts[body.getString("handle")]
                    ?.takeIf { same(it.password, body.getString("password")) }
                    ?: refuse(401, "invalid credentials")
                ok(session(account))
            }
            "POST /auth/logout" -> { caller(ex); tokens.remove(bearer(ex)); ok(JSONObject()) }
            "POST /auth/logout-all" -> { endSessions(caller(ex)); ok(JSONObject()) }
            "POST /account/delete" -> {
                val account = checked(ex, body)
                accounts.remove(account.handle)
                endSessions(account)
                vaults.values.removeIf { it.owner === account }
                ok(JSONObject())
            }
            "GET /account" -> {
                val account = caller(ex)
                ok(JSONObject()
                    .put("account", accountJson(account))
                    .put("billing_ref", account.billingRef)
                    .put("subscription", subscription(account))
                    .put("recovery", recovery(account))
                    .put("storage", storage(account)))
            }
            // The purchase token is never verified, so the plan stays as it was: unpaid.
            "POST /billing/play" -> {
                // Billing is not rebuilt: every purchase check answers unpaid.
                caller(ex)
                body.getString("purchase_token")
                ok(JSONObject().put("required", true).put("active", false).put("source", "play"))
            }

            // --- vaults ---
            "GET /vaults" -> {
                val account = subscriber(ex)
                ok(JSONArray(vaults.values.filter { it.owner === account }.map {
                    JSONObject().put("id", it.id).put("label_enc", it.labelEnc).put("version", it.version)
                        .put("size", it.size).put("updated_at", it.updatedAt.toString())
                }))
            }
            "POST /vaults" -> {
                val account = subscriber(ex)
                val blob = body.getString("blob")
                val size = fits(account, blob, replacing = 0)
                val vault = Vault(UUID.randomUUID().toString(), account, labelEnc(body.getString("label_enc")), blob, size)
                vaults[vault.id] = vault
                ok(JSONObject().put("id", vault.id).put("version", vault.version))
            }
            "GET /vaults/{id}" -> {
                val vault = vault(subscriber(ex), id)
                if (ex.requestHeaders.getFirst("if-none-match") == "\"${vault.version}\"") Reply(304, null)
                else ok(JSONObject().put("id", vault.id).put("version", vault.version)
                    .put("label_enc", vault.labelEnc).put("blob", vault.blob))
            }
            "PUT /vaults/{id}" -> {
                val account = subscriber(ex)
                val vault = vault(account, id)
                if (body.getInt("base_version") != vault.version) refuse(409, "version conflict")
                val blob = body.getString("blob")
                vault.size = fits(account, blob, replacing = vault.size)
                vault.blob = blob
                body.optString("label_enc", null)?.let { vault.labelEnc = labelEnc(it) }
                vault.version++
                vault.updatedAt = Instant.now()
                ok(JSONObject().put("version", vault.version).put("storage", storage(account)))
            }
            "DELETE /vaults/{id}" -> { vaults.remove(vault(subscriber(ex), id).id); ok(JSONObject()) }
            "PUT /vaults/{id}/label" -> {
                val vault = vault(subscriber(ex), id)
                vault.labelEnc = labelEnc(body.getString("label_enc"))
                ok(JSONObject())
            }

            // --- recovery code ---
            "PUT /account/recovery-code" -> {
                val account = checked(ex, body)
                val secret = body.getString("recovery_secret")
                val labelKeyRc = labelEnc(body.getString("label_key_rc"))
                require(secret.isNotBlank())
                account.recoverySecret = secret
                account.labelKeyRc = labelKeyRc
                ok(recovery(account))
            }
            "POST /account/recovery-code/remove" -> {
                val account = checked(ex, body)
                account.recoverySecret = null
                account.labelKeyRc = null
                ok(recovery(account))
            }
            "POST /auth/recover/key" -> ok(JSONObject().put("label_key_rc", recoverable(body).labelKeyRc))
            "POST /auth/recover" -> {
                val account = recoverable(body)
                newPassword(account, body.getString("new_password"), labelEnc(body.getString("label_key_pw")))
                ok(session(account))
            }

            // --- recovery e-mail ---
            "POST /account/email" -> {
                val account = checked(ex, body)
                val email = body.getString("email").trim()
                require(email.contains('@'))
                account.email = email
                account.emailVerified = false
                account.emailCode = mail(email)
                ok(recovery(account))
            }
            "POST /account/email/verify" -> {
                val account = caller(ex)
                if (!account.emailCode.accepts(body.getString("code"))) refuse(400, "invalid or expired code")
                account.emailVerified = true
                account.emailCode = null
                ok(recovery(account))
            }
            "POST /account/email/remove" -> {
                val account = checked(ex, body)
                account.email = null
                account.emailVerified = false
                account.emailCode = null
                account.resetCode = null
                ok(recovery(account))
            }
            // Answers alike whether or not the handle exists; only a verified address gets mail.
            "POST /auth/forgot" -> {
                val account = accounts[body.getString("handle")]
                val email = account?.email?.takeIf { account.emailVerified }
                if (email != null) account.resetCode = mail(email)
                ok(JSONObject())
            }
            "POST /auth/reset" -> {
                val account = accounts[body.getString("handle")]
                    ?.takeIf { it.resetCode.accepts(body.getString("code")) }
                    ?: refuse(400, "invalid or expired code")
                account.resetCode = null
                // The label key sealed under the old password can't open under the new one.
                newPassword(account, body.getString("new_password"), labelKeyPw = null)
                ok(session(account))
            }

            // --- shares and stats (no account) ---
            "POST /share" -> {
                val blob = body.getString("blob")
                if (Base64.getDecoder().decode(blob).size > MAX_SHARE_BYTES) refuse(413, "payload too large")
                val expiresIn = body.getInt("expires_in")
                val maxViews = body.getInt("max_views")
                require(expiresIn in 1..MAX_SHARE_SECONDS && maxViews >= 1)
                val shareId = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(16))
                val share = Share(blob, Instant.now().plusSeconds(expiresIn.toLong()), maxViews)
                shares[shareId] = share
                ok(JSONObject().put("id", shareId).put("expires_at", share.expiresAt.toString()))
            }
            "GET /share/{id}" -> {
                val share = shares[id]?.takeIf { Instant.now() < it.expiresAt }
                    ?: run { shares.remove(id); refuse(404, "not found") }
                share.viewsLeft--
                if (share.viewsLeft <= 0) shares.remove(id)
                ok(JSONObject().put("blob", share.blob).put("views_left", share.viewsLeft))
            }
            "POST /stats/app" -> { reports.add(body); ok(JSONObject()) }

            else -> refuse(404, "not found")
        }
    }

    // --- plumbing ---

    private fun bearer(ex: HttpExchange): String {
        val auth = ex.requestHeaders.getFirst("authorization")
        if (auth == null || !auth.startsWith("Bearer ")) refuse(401, "missing bearer token")
        return auth.removePrefix("Bearer ")
    }

    private fun caller(ex: HttpExchange): Account = tokens[bearer(ex)] ?: refuse(401, "invalid or expired token")

    /** The caller, once the body's password proves it again. */
    private fun checked(ex: HttpExchange, body: JSONObject): Account =
        caller(ex).also { if (!same(it.password, body.getString("password"))) refuse(401, "wrong password") }

    /** The caller, when its plan allows hosted sync. */
    private fun subscriber(ex: HttpExchange): Account =
        caller(ex).also { if (!it.paid) refuse(402, "subscription required") }

    private fun vault(account: Account, id: String?): Vault =
        vaults[id]?.takeIf { it.owner === account } ?: refuse(404, "not found")

    /** The decoded size of [blob], when it fits the blob cap and the account's quota. */
    private fun fits(account: Account, blob: String, replacing: Int): Int {
        val size = Base64.getDecoder().decode(blob).size
        if (size > MAX_BLOB_BYTES) throw Refused(413, "payload too large", MAX_BLOB_BYTES)
        if (used(account) - replacing + size > MAX_STORAGE_BYTES) refuse(413, "account storage quota reached")
        return size
    }

    /** Checks that [value] is Base64 and keeps it as sent. */
    private fun labelEnc(value: String): String = value.also { Base64.getDecoder().decode(it) }

    private fun recoverable(body: JSONObject): Account =
        accounts[body.getString("handle")]
            ?.takeIf { it.recoverySecret?.let { s -> same(s, body.getString("recovery_secret")) } == true }
            ?: refuse(401, "invalid credentials")

    private fun newPassword(account: Account, password: String, labelKeyPw: String?) {
        require(password.isNotBlank())
        account.password = password
        account.labelKeyPw = labelKeyPw
        endSessions(account)
    }

    private fun endSessions(account: Account) {
        tokens.values.removeIf { it === account }
    }

    private fun session(account: Account): JSONObject {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))
        tokens[token] = account
        return JSONObject().put("token", token).put("account", accountJson(account))
            .putOpt("label_key_pw", account.labelKeyPw)
    }

    private fun accountJson(account: Account) = JSONObject().put("id", account.id).put("handle", account.handle)

    private fun subscription(account: Account) = JSONObject().put("required", true).put("active", account.paid)

    private fun recovery(account: Account) = JSONObject()
        .put("code", account.recoverySecret != null)
        .putOpt("email", account.email)
        .put("email_verified", account.emailVerified)
        .put("email_available", true)

    private fun used(account: Account): Long = vaults.values.filter { it.owner === account }.sumOf { it.size.toLong() }

    private fun storage(account: Account) = JSONObject().put("used_bytes", used(account)).put("max_bytes", MAX_STORAGE_BYTES)

    /** "Mails" a fresh eight-digit code to [to]: into the outbox and onto standard output. */
    private fun mail(to: String): Code {
        val code = Code("%08d".format(random.nextInt(100_000_000)), Instant.now().plusSeconds(CODE_SECONDS))
        mails.add(Mail(to, code.digits))
        println("sync stand-in outbox: to $to: code ${code.digits}")
        return code
    }

    private fun Code?.accepts(typed: String): Boolean =
        this != null && same(digits, typed) && Instant.now() < expiresAt

    private fun same(a: String, b: String) = MessageDigest.isEqual(a.encodeToByteArray(), b.encodeToByteArray())

    private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)

    private fun ok(value: Any) = Reply(200, value.toString())

    private fun error(text: String) = JSONObject().put("error", text).toString()

    private fun refuse(status: Int, error: String): Nothing = throw Refused(status, error)

    companion object {
        const val MAX_BLOB_BYTES = 16 * 1024 * 1024
        const val MAX_STORAGE_BYTES = 100L * 1024 * 1024
        const val MAX_SHARE_BYTES = 65_536
        const val MAX_SHARE_SECONDS = 7 * 86_400
        private const val CODE_SECONDS = 15 * 60L

        /** Starts a stand-in on the loopback [port]; 0 picks a free one (see [SyncServerStandIn.port]). */
        fun start(port: Int = 0): SyncServerStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return SyncServerStandIn(server).also { standIn ->
                server.createContext("/") { standIn.handle(it) }
                server.start()
            }
        }
    }
}

/** Runs the stand-in on the loopback port given as the first argument (default 8787) until killed. */
fun main(args: Array<String>) {
    val standIn = SyncServerStandIn.start(args.firstOrNull()?.toInt() ?: 8787)
    println("sync server stand-in on ${standIn.baseUrl} (in memory; run with -Dllaves.syncUrl=${standIn.baseUrl})")
}
