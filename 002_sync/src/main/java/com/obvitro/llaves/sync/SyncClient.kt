/*
 * Turns relay error results into sentences for people and offers checks that classify failures.
 * describe picks a message by status, lets the caller's SyncCall choose between meanings for 401
 * and 409, and otherwise prefers the server's own error text before a generic line naming the
 * status. sessionEnded and vaultGone compare a Failed message for exact equality with these
 * constants, so failures must carry these exact strings to be recognized.
 */
package com.obvitro.llaves.sync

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
    Json.parse(message).asObject().stringOrNull("error")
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
