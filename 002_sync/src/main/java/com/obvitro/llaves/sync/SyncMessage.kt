/*
 * Maps free-form error text to a fixed set of user-facing messages. of() looks for an entry whose
 * English text, or one of its server phrases, equals the text exactly, and otherwise recognises
 * sized payload-too-large text by its shape. The companion also builds that sized text and pulls
 * the byte count, the limit or an HTTP status back out, always by whole-string regex matches.
 */
package com.obvitro.llaves.sync

/**
 * The English messages the sync layer produces, each with the server phrases that map to it.
 */
enum class SyncMessage(
    val english: String,
    private val server: List<String> = emptyList(),
) {
    /**
     * Entries with no server phrases match only their own English text.
     */
    UNREACHABLE("Could not reach the sync server"),
    BAD_RESPONSE("The sync server sent an unexpected response"),
    WRONG_ACCOUNT(
        "Wrong account name or password, or the account no longer exists",
        listOf("invalid credentials", "wrong password"),
    ),
    NAME_TAKEN("That account name is already taken", listOf("handle already taken")),
    TOO_MANY_TRIES(
        "Too many tries — wait a few minutes and try again",
        listOf("too many requests"),
    ),
    UNAVAILABLE(
        "The sync server isn't available right now — try again later",
        listOf("internal error"),
    ),
    SUBSCRIPTION("Hosted sync needs an active subscription", listOf("subscription required")),
    SIGNED_OUT(
        "Signed out — sign in again",
        listOf("invalid or expired token", "missing bearer token", "unauthorized"),
    ),
    CONFLICTING("Sync kept conflicting — try again", listOf("version conflict")),
    WRONG_KEY("The synced copy doesn't open with this master password"),
    KDF_JUMP(
        "The synced copy asks for far costlier encryption than this one (it may have been tampered with), " +
            "so it wasn't opened. To accept it, give this vault the same encryption settings.",
    ),

    NOT_A_RECOVERY_CODE("That isn't a recovery code — it has 32 letters and digits"),
    /**
     * Here the English text is the server's own lowercase wording, so of() matches it directly.
     */
    WRONG_CODE("invalid or expired code"),
    CODE_SENT_RECENTLY("a code was sent less than a minute ago"),
    EMAIL_UNAVAILABLE("email recovery is not available on this server"),
    EMAIL_NOT_SENT("could not send the email"),

    QUOTA("account storage quota reached"),
    TOO_LARGE("payload too large"),

    PURCHASE_OTHER_ACCOUNT("this purchase belongs to another account"),
    PURCHASE_UNKNOWN("unknown purchase"),
    PURCHASE_UNVERIFIABLE("Play purchases cannot be verified on this server"),
    ;

    companion object {
        /**
         * Only a whole-string match counts, so text with anything before or after the status
         * number gives null from statusOf.
         */
        private val STATUS = Regex("""Sync server error (\d+)""")

        /** `payload too large: 12345678 bytes of 10485760`, the limit part being optional. */
        private val TOO_LARGE_SIZED = Regex("""payload too large: (\d+) bytes(?: of (\d+))?""")

        /** The matching message, or null for anything this stage didn't make.
         *
         *  Sized too-large matches structurally, so a payload of any size maps to [TOO_LARGE]. */
        fun of(text: String): SyncMessage? {
            // Matching is exact and case-sensitive, and when texts overlap the first entry in
            // declaration order wins.
            entries.firstOrNull { it.english == text || text in it.server }?.let { return it }
            // Bare "payload too large" already matched TOO_LARGE above; here text like "payload
            // too large: 200 bytes of 100" parses to 200, so it maps to TOO_LARGE too.
            return if (tooLargeBytes(text) != null) TOO_LARGE else null
        }

        /** A payload-too-large message, naming the limit when it is known. */
        fun tooLarge(bytes: Long, limit: Long? = null): String {
            // With a limit, tooLarge(5, 3) gives "payload too large: 5 bytes of 3", which
            // tooLargeBytes and tooLargeLimit read back as 5 and 3; a null limit drops the suffix.
            val of = limit?.let { " of $it" } ?: ""
            return "payload too large: $bytes bytes$of"
        }

        /** The refused size, when the message said how big it was. */
        fun tooLargeBytes(text: String): Long? = TOO_LARGE_SIZED.matchEntire(text)?.groupValues?.get(1)?.toLongOrNull()

        /** The limit a request was refused against, when the message named one. */
        fun tooLargeLimit(text: String): Long? = TOO_LARGE_SIZED.matchEntire(text)?.groupValues?.get(2)?.toLongOrNull()

        /** The HTTP status inside a `Sync server error` message, or null when there isn't one. */
        fun statusOf(text: String): Int? = STATUS.matchEntire(text)?.groupValues?.get(1)?.toIntOrNull()
    }
}
