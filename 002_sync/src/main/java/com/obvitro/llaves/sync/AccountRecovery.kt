/*
 * Sign-in, password reset, recovery code and email management, account deletion and vault label
 * repair, each built from AccountKeys derived from a handle and a password or code. Most
 * operations derive keys, pass the derived auth secret to one SyncClient call, then wipe the keys
 * in a finally block. Results come back as SyncClient.Result. The private map helper rewraps an Ok
 * value and passes an Err through unchanged, so server errors reach callers as they were.
 */
package com.obvitro.llaves.sync

/**
 * Account sign-in and recovery on top of [AccountKeys], [RecoveryCode] and
 * the [SyncClient] transport.
 *
 * Only ciphertext and derived secrets are handed to [SyncClient]; the label
 * key is sealed or opened here, and derived key material is wiped once a
 * request has been made with it.
 */
object AccountRecovery {

    /** Shown when a typed recovery code cannot be derived into keys. */
    const val NOT_A_CODE = "That isn't a recovery code — it has 32 letters and digits"

    /**
     * Whether the field holds a mailed reset code (eight digits, ignoring
     * whitespace and hyphens) rather than a printed recovery code.
     */
    fun isResetCode(typed: String): Boolean {
        // Spaces and hyphens are dropped before counting, so "1234 5678" and "1234-5678" both
        // reduce to the eight characters "12345678".
        val stripped = typed.filterNot { it.isWhitespace() || it == '-' }
        // Exactly eight characters are required, and every one must be a digit, so seven or nine
        // digits fall through to recovery-code handling.
        return stripped.length == 8 && stripped.all(Char::isDigit)
    }

    /** What a sign-in produces: the keys to use for everything else. */
    class SignedIn(val keys: AccountKeys, val session: SyncClient.Session)

    // --- Sign-in ------------------------------------------------------------

    /**
     * Derives the account keys from [handle] and [password] and signs in,
     * or registers when [register] is set.
     */
    fun signIn(
        client: SyncClient, handle: String, password: CharArray, register: Boolean
    ): SyncClient.Result<SignedIn> {
        /**
         * The same derived authSecret is sent whether the call registers or logs in. Only the
         * endpoint differs.
         */
        val keys = AccountKeys.derive(handle, password)
        val session = with(keys) {
            if (register) client.register(keys.handle, authSecret)
            else client.login(keys.handle, authSecret)
        }
        /**
         * On Err the server's error is returned as is, and no SignedIn is built.
         */
        return map(session) { ours ->
            // Follow the label key the server has sealed for this password when
            // there is one; otherwise keep this device's provisional key.
            val labelKeyPw = ours.labelKeyPw
            // When withSealedLabelKey yields null, the keys are turned provisional with
            // asProvisional instead.
            val chosen = keys.withSealedLabelKey(labelKeyPw) ?: keys.asProvisional()
            SignedIn(chosen, ours)
        }
    }

    // --- Recovery codes -----------------------------------------------------

    /**
     * Generates a recovery code, stores the label key sealed under it on the
     * server, and returns the code.
     */
    fun createCode(
        client: SyncClient, token: String, handle: String, password: CharArray, labelKey: ByteArray
    ): SyncClient.Result<String> {
        // These keys come from the current password and only authorise the change. They are wiped
        // below with the recovery keys.
        val auth = AccountKeys.derive(handle, password)
        val code = RecoveryCode.generate()
        // The code was generated just above, so it is derived directly. For typed input, derive
        // can return null, which resetWithCode handles.
        val recovery = RecoveryCode.derive(handle, code)!!

        // The finally block wipes both key sets even if sealing or the request throws. The plain
        // code string is not wiped, because it is returned.
        val result = try {
            val wrapped = AccountKeys.fromStored(handle, labelKey)
                .sealLabelKeyUnder(recovery.wrappingKey)
            client.setRecoveryCode(token, auth.authSecret, recovery.authSecret, wrapped)
        } finally {
            recovery.wipe(); auth.wipe()
        }
        // The caller receives the code only when the server stored the sealed key.
        return map(result) { code }
    }

    /** Removes the account's recovery code. */
    fun removeCode(
        client: SyncClient, token: String, handle: String, password: CharArray
    ): SyncClient.Result<SyncClient.Recovery> =
        withAuthSecret(handle, password) { client.removeRecoveryCode(token, it) }

    /** Ids of the vaults the server holds for this account, or null if listing failed. */
    fun hostedVaultIds(client: SyncClient, token: String): Set<String>? =
        (client.listVaults(token) as? SyncClient.Result.Ok)?.value?.mapTo(HashSet()) { it.id }

    // --- Recovery email -----------------------------------------------------

    /**
     * Redeems a printed recovery code (or, if [code] is a mailed reset code,
     * defers to [resetWithEmail]): opens the label key stored under the code
     * and re-seals it under keys derived from [newPassword].
     */
    fun resetWithCode(
        client: SyncClient, handle: String, code: String, newPassword: CharArray
    ): SyncClient.Result<SignedIn> {
        // Eight-digit input goes to the email reset before any recovery-code derivation is tried.
        if (isResetCode(code)) return resetWithEmail(client, handle, code, newPassword)
        val recovery = RecoveryCode.derive(handle, code)
            ?: return SyncClient.Result.Err(400, Json.obj("error" to NOT_A_CODE))
        return try {
            // The normalized handle is what identifies the account for the label-key lookup.
            val normalizedHandle = AccountKeys.normalizeHandle(handle)
            when (val fetched = client.recoveryLabelKey(normalizedHandle, recovery.authSecret)) {
                is SyncClient.Result.Err -> fetched
                is SyncClient.Result.Ok -> {
                    // Both a missing stored value and a seal that fails to open give the same Err
                    // with status -1.
                    val labelKey = fetched.value?.let { KeySeal.open(recovery.wrappingKey, it) }
                        ?: return SyncClient.Result.Err(
                            -1, "the stored name key doesn't open with this code")
                    // The new keys keep the opened label key rather than any key of their own, so
                    // existing labels stay readable under the new password.
                    val reWrapped = AccountKeys.derive(handle, newPassword)
                        .keepingLabelKeyOf(AccountKeys.fromStored(handle, labelKey))
                    // The opened label key is zeroed before the network call. Only reWrapped is
                    // used from here on.
                    labelKey.fill(0)
                    // The recovery auth secret authorises the reset, and the new auth secret and
                    // password-sealed label key replace the old ones.
                    val result = client.recover(
                        reWrapped.handle, recovery.authSecret, reWrapped.authSecret,
                        reWrapped.sealedLabelKeyForPassword()
                    )
                    // reWrapped is not wiped, because it becomes the keys of the returned
                    // SignedIn. Only the recovery keys are wiped in finally.
                    map(result) { SignedIn(reWrapped, it) }
                }
            }
        } finally { recovery.wipe() }
    }

    /**
     * @param mailedCode As typed by the person; spaces and hyphens are
     *        dropped before it is sent.
     */
    fun resetWithEmail(
        client: SyncClient, handle: String, mailedCode: String, newPassword: CharArray
    ): SyncClient.Result<SignedIn> {
        // The mailed code alone authorises this reset. No label key is opened or re-sealed here,
        // and the keys are returned unwiped.
        val keys = AccountKeys.derive(handle, newPassword)
        val result = client.resetPassword(
            keys.handle, mailedCode.filterNot { it.isWhitespace() || it == '-' },
            keys.authSecret
        )
        // Without a label-key step, the caller receives the freshly derived keys as they are.
        return map(result) { SignedIn(keys, it) }
    }

    /**
     * Sets the recovery email address (trimmed).
     *
     * @param lang Language code passed to the server along with the address.
     */
    fun setEmail(
        client: SyncClient, token: String, handle: String, password: CharArray,
        email: String, lang: String
    ): SyncClient.Result<SyncClient.Recovery> =
        withAuthSecret(handle, password) { client.setRecoveryEmail(token, it, email.trim(), lang) }

    /** Removes the recovery email address. */
    fun removeEmail(
        client: SyncClient, token: String, handle: String, password: CharArray
    ): SyncClient.Result<SyncClient.Recovery> =
        withAuthSecret(handle, password) { client.removeRecoveryEmail(token, it) }

    /** Deletes the account on the server. */
    fun deleteAccount(
        client: SyncClient, token: String, handle: String, password: CharArray
    ): SyncClient.Result<Unit> =
        withAuthSecret(handle, password) { client.deleteAccount(token, it) }

    // --- Label repair -------------------------------------------------------

    /**
     * Re-seals, from this device's names, the vault labels that the given
     * keys cannot open. Labels that already open are left untouched.
     *
     * @param localNames This device's vault names, by vault id. Vaults
     *        without a non-blank entry are skipped.
     * @return How many labels were repaired.
     */
    fun repairLabels(
        client: SyncClient, token: String, keys: AccountKeys, localNames: Map<String, String>
    ): SyncClient.Result<Int> {
        // Nothing is re-sealed under a provisional key.
        if (keys.provisional) return SyncClient.Result.Ok(0)
        // A failed listing is returned as the result without repairing anything.
        return when (val listed = client.listVaults(token)) {
            is SyncClient.Result.Ok -> {
                // The count covers only labels the server accepted during this run.
                var repaired = 0
                for (vault in listed.value) {
                    // This check runs before every vault, so keys wiped partway through stop the
                    // loop with a 401 instead of sealing with wiped keys.
                    if (keys.wiped) {
                        return SyncClient.Result.Err(
                            401, Json.obj("error" to "Signed out — sign in again"))
                    }
                    // A label that already opens under these keys is skipped, so a repeat run
                    // re-seals nothing twice.
                    if (keys.openLabel(vault.labelEnc) != null) continue
                    // Vaults with no local name, or only a blank one, cannot be repaired and are
                    // skipped.
                    val name = localNames[vault.id]?.takeIf(String::isNotBlank) ?: continue
                    // The first failed setLabel aborts the loop. Labels stored before it stay
                    // stored, but their count is lost in the returned Err.
                    when (val stored = client.setLabel(token, vault.id, keys.sealLabel(name))) {
                        is SyncClient.Result.Err -> return stored
                        is SyncClient.Result.Ok -> repaired++
                    }
                }
                // For example, three vaults of which one opens, one has no name and one is
                // re-sealed gives Ok(1).
                SyncClient.Result.Ok(repaired)
            }
            is SyncClient.Result.Err -> listed
        }
    }

    // --- Plumbing -----------------------------------------------------------

    private inline fun <T> withAuthSecret(
        handle: String, password: CharArray, call: (String) -> T
    ): T {
        // Keys are derived again on every call, and the password array is not cleared here.
        val keys = AccountKeys.derive(handle, password)
        // The keys are wiped even when the call throws. Only the auth secret string reaches the
        // call.
        return try { call(keys.authSecret) } finally { keys.wipe() }
    }

    /**
     * An Err passes through unchanged, and the cast is possible because Err carries no value of
     * type T.
     */
    private inline fun <T, R> map(
        result: SyncClient.Result<T>, transform: (T) -> R
    ): SyncClient.Result<R> = when (result) {
        is SyncClient.Result.Ok -> SyncClient.Result.Ok(transform(result.value))
        is SyncClient.Result.Err -> result
    }
}
