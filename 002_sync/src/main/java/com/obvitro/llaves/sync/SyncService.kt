/*
 * Reconciles a password vault kept on this device with its encrypted copy on a sync server, so
 * that concurrent edits are merged instead of lost. Each public entry point reads or lists the
 * server's copies and checks a blob's KDF settings with KdfGuard before trying to open it. It then
 * opens the blob with the keys held here, merges it with the local database, and pushes the result
 * with the server version it was based on, so the server can answer Conflict when another device
 * saved first. Pushes from pushAfterSave and checkAndPull go through a Reconcile object, which
 * retries a bounded number of times and rebases on each newer server version. Results come back as
 * Outcome values, never as exceptions. When a merge happened, the merged copy is written to the
 * device through LocalWriter under whichever key won.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxResult
import com.obvitro.llaves.core.kdbx.MergeMode
import com.obvitro.llaves.core.kdbx.masterKeyChanged
import com.obvitro.llaves.core.kdbx.merge
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdfParameters

/**
 * Keeps a vault on this device and its synced copy on the server in step, merging instead of
 * overwriting.
 *  - [enable]: start syncing a vault, merging with a same-named copy already on the server.
 *  - [pushAfterSave]: after this device saves, push the vault, merging with the server's copy
 *    whenever it has moved on. Returns the new version to track.
 *  - [checkAndPull]: on unlock, adopt or merge what the server has, and push back what it lacks.
 *  - [download]: adopt the server's copy outright.
 *
 * A wrong master password is a result to react to, never a crash. A merged copy is saved on this
 * device ([LocalWriter]), also when it can't be pushed.
 */
object SyncService {

    /**
     * The number of put attempts in one reconciliation. After four conflicts in a row, it gives up
     * and keeps the merged copy locally.
     */
    private const val MAX_ATTEMPTS = 4

    /**
     * Returned when no key held here opens the server's copy, both for a download and for a key
     * mismatch during sync.
     */
    const val WRONG_CREDENTIALS =
        "The synced copy doesn't open with this master password"

    /**
     * Returned whenever KdfGuard refuses a server blob, before any key is tried on it.
     */
    const val KDF_JUMP =
        "The synced copy asks for far costlier encryption than this one" +
            " (it may have been tampered with), so it wasn't opened. To accept it, give this vault" +
            " the same encryption settings."

    /**
     * Start syncing a vault. If the account already holds a vault under this name, this merges
     * with it instead of pushing over what another device put there.
     * Returns the vault's id + version, or the server's failure.
     */
    fun enable(
        client: SyncClient,
        token: String,
        labelEnc: ByteArray,
        database: KdbxDatabase,
        credentials: Credentials,
        keys: AccountKeys? = null,
        name: String? = null,
    ): SyncClient.Result<Pair<String, Int>> {
        // A same-named copy is searched for only when both the account keys and a plain name are
        // given. Otherwise a new vault is always created.
        if (keys != null && name != null) {
            existingCopy(client, token, keys, name, database, credentials)?.let { return it }
        }
        // Reached when no existing copy matched, including when listing the vaults failed.
        return client.createVault(token, labelEnc, Kdbx.write(database, credentials))
    }

    /**
     * The server copy this enrollment should merge into, if the account already holds one there.
     * Null when there is none to merge with, or when no same-named copy opens here as this vault.
     */
    private fun existingCopy(
        client: SyncClient,
        token: String,
        keys: AccountKeys,
        name: String,
        db: KdbxDatabase,
        credentials: Credentials,
    ): SyncClient.Result<Pair<String, Int>>? {
        // A failed listing is treated as having nothing to merge with, so enable falls through to
        // createVault.
        val meta = (client.listVaults(token) as? SyncClient.Result.Ok)?.value ?: return null
        for (candidate in meta) {
            // Labels are stored encrypted. Each label is decrypted with the account keys and
            // compared with the plain name.
            if (keys.openLabel(candidate.labelEnc) != name) continue
            val data = (client.getVault(token, candidate.id) as? SyncClient.Result.Ok)?.value
                ?: continue
            // A copy whose KDF settings KdfGuard rejects is skipped.
            if (!KdfGuard.allows(data.blob, db.format.kdf)) continue
            val theirs = openBlob(data.blob, credentials) ?: continue
            // A copy with the same name but a different root group UUID belongs to another vault,
            // so it is skipped rather than merged.
            if (theirs.root.uuid != db.root.uuid) continue
            // The first candidate that passes every check is merged and pushed, and the loop stops
            // there. Any later same-named copies are never looked at.
            val merged = Kdbx.merge(theirs, db, MergeMode.Synchronize).database
            // This is a single put based on the candidate's fetched version, with no retry. A
            // Conflict becomes an HTTP-style 409 error for the caller to retry.
            return when (val pushed = client.putVault(
                token, candidate.id, data.version, Kdbx.write(merged, credentials),
            )) {
                is SyncClient.PushOutcome.Updated ->
                    SyncClient.Result.Ok(candidate.id to pushed.version)
                is SyncClient.PushOutcome.Conflict -> SyncClient.Result.Err(
                    409, Json.obj("error" to "Sync kept conflicting — try again"),
                )
                is SyncClient.PushOutcome.Failed -> SyncClient.Result.Err(pushed.status, pushed.message)
            }
        }
        // Every candidate was skipped, or there were none.
        return null
    }

    /**
     * After this device saves, reconcile the vault with the server. Another device may have saved first,
     * so merge our copy with theirs rather than clobber them.
     *
     * Pass the [otherKeys] we would open a conflicting copy with, so a device that changed its master
     * password can still push — exactly as unlock-time sync does.
     */
    fun pushAfterSave(
        client: SyncClient,
        token: String,
        vaultId: String,
        baseVersion: Int,
        credentials: Credentials,
        database: KdbxDatabase,
        writer: LocalWriter,
        labelEnc: ByteArray? = null,
        encoded: ByteArray? = null,
        otherKeys: List<Credentials> = emptyList(),
    ): Outcome = reconcile(
        client, token, vaultId, baseVersion, database,
        keys = Keys(credentials, otherKeys, database.format.kdf),
        writer, labelEnc, localChanged = false, reusable = encoded,
    )

    /**
     * Compare this profile's loaded vault with the server's copy of it, on unlock.
     *
     *  - **Server moved past us** — adopt its copy when we have nothing to add; otherwise merge and
     *    push, saving the result to the device.
     *  - **We changed, the server hasn't** — push it, reconciling if another device came first.
     *  - **Nobody ahead** — leave it alone.
     *
     * The caller reacts to [Outcome.Synced] by reloading the vault so the user sees what changed.
     */
    fun checkAndPull(
        client: SyncClient,
        token: String,
        vaultId: String,
        knownVersion: Int,
        credentials: Credentials,
        database: KdbxDatabase,
        localDirty: Boolean,
        writer: LocalWriter,
        labelEnc: ByteArray? = null,
        otherKeys: List<Credentials> = emptyList(),
    ): Outcome {
        // The local key, the alternates and the local KDF settings travel together. The write key
        // starts as the local key and may switch once a server copy is opened.
        val keys = Keys(credentials, otherKeys, database.format.kdf)
        when (val r = client.getVaultIfNewer(token, vaultId, knownVersion)) {
            is SyncClient.Result.Ok -> {
                val data = r.value
                // A null value or a version no newer than ours means the server has nothing new.
                // If data is null, the known version is kept as the base.
                if (data == null || data.version <= knownVersion) {
                    val version = data?.version ?: knownVersion
                    // Up to date — unless we have edits the server doesn't.
                    return if (localDirty) {
                        // With localChanged false, a successful push yields Pushed, and the device
                        // copy is not rewritten because it already holds these edits.
                        reconcile(client, token, vaultId, version, database, keys, writer, labelEnc, false)
                    } else {
                        Outcome.UpToDate(version)
                    }
                }
                // The blob is checked against the local vault's KDF settings before any decryption
                // attempt.
                if (!KdfGuard.allows(data.blob, keys.trusted)) return kdfJump()
                // Keys are tried in the order write, local, then the others. If none opens the
                // blob, the result is a keyMismatch failure.
                val theirs = keys.open(data.blob) ?: return keyMismatch()
                // Whichever copy of the master key is newer is how we will write from here on.
                keys.write = keys.newer(database, theirs)
                val merged = Kdbx.merge(theirs.database, database, MergeMode.Synchronize)

                // Nothing of ours to carry in: adopt their copy and move on.
                if (!localDirty && !merged.changed && keys.write === theirs.credentials) {
                    // The server's blob is saved to the device byte for byte rather than
                    // re-serialized. A writer error message becomes the failure.
                    writer.write(data.blob, keys.write)?.let { return Outcome.Failed(it) }
                    // The credentials field is set only when the write key changed to one of the
                    // alternates.
                    return Outcome.Synced(data.version, theirs.database, credentials = keys.adopted())
                }
                // Merge ours in and push the result.
                return reconcile(
                    client, token, vaultId, data.version, merged.database, keys,
                    writer, labelEnc, localChanged = true, reusable = null,
                )
            }
            is SyncClient.Result.Err -> return Outcome.Failed(r.describe())
        }
    }

    /** Adopt the server copy outright. */
    fun download(
        client: SyncClient,
        token: String,
        vaultId: String,
        credentials: Credentials,
        writer: LocalWriter,
    ): Outcome {
        when (val r = client.getVault(token, vaultId)) {
            is SyncClient.Result.Ok -> {
                val data = r.value
                // No local vault yet, so there are no trusted KDF settings to compare with.
                if (!KdfGuard.allows(data.blob, null)) return kdfJump()
                // Only the given credentials are tried. No alternate keys are involved here.
                val db = openBlob(data.blob, credentials)
                    ?: return Outcome.Failed(WRONG_CREDENTIALS)
                // This write is made without a key argument, unlike the merged writes, which pass
                // keys.write.
                writer.write(data.blob)?.let { return Outcome.Failed(it) }
                return Outcome.Synced(data.version, db)
            }
            is SyncClient.Result.Err -> return Outcome.Failed(r.describe())
        }
    }

    // None of the keys held here open the server's copy.
    private fun keyMismatch(): Outcome.Failed =
        Outcome.Failed(WRONG_CREDENTIALS, keyMismatch = true)

    private fun kdfJump(): Outcome.Failed =
        Outcome.Failed(KDF_JUMP)

    /**
     * This uses an identity comparison, so an alternate equal to the local key but a different
     * object still counts as adopted.
     */
    private fun Keys.adopted(): Credentials? = write.takeIf { it !== local }

    /**
     * One reconciliation: push [db], merging with whatever is on the server whenever it has moved on,
     * and saving a merged result to the device.
     */
    private fun reconcile(
        client: SyncClient,
        token: String,
        vaultId: String,
        baseVersion: Int,
        db: KdbxDatabase,
        keys: Keys,
        writer: LocalWriter,
        labelEnc: ByteArray?,
        localChanged: Boolean,
        reusable: ByteArray? = null,
    ): Outcome = Reconcile(client, token, vaultId, keys, writer, labelEnc,
        baseVersion, db, localChanged, reusable).run()

    /** The state of one reconciliation, shared by its steps instead of threaded through each call. */
    private class Reconcile(
        private val client: SyncClient,
        private val token: String,
        private val vaultId: String,
        private val keys: Keys,
        private val writer: LocalWriter,
        private val labelEnc: ByteArray?,
        private var baseVersion: Int,
        private var db: KdbxDatabase,
        private var changedLocally: Boolean,
        private var reusable: ByteArray?,
    ) {
        // The serialized copy last sent to the server.
        private var bytes: ByteArray = ByteArray(0)

        // Bounded, so a server that keeps moving on can't loop us forever.
        fun run(): Outcome {
            // Each round serializes, puts, and then either returns or rebases after a Conflict and
            // tries again. Only a Conflict whose rebase succeeds continues the loop.
            repeat(MAX_ATTEMPTS) {
                // The first round reuses the blob the caller already encoded, while it is still written
                // under the local key; otherwise we serialize.
                bytes = reusable?.takeIf { keys.write === keys.local } ?: Kdbx.write(db, keys.write)
                // Cleared after the first round, so that rounds after a rebase serialize the
                // merged database instead of resending the caller's bytes.
                reusable = null
                when (val pushed = client.putVault(token, vaultId, baseVersion, bytes, labelEnc)) {
                    is SyncClient.PushOutcome.Updated -> {
                        // The push carried only this device's own saved edits, so there is nothing
                        // new to write to the device.
                        if (!changedLocally) return Outcome.Pushed(pushed.version, pushed.storage)
                        // We merged: save the merged copy on this device too.
                        writer.write(bytes, keys.write)?.let { return Outcome.Failed(it) }
                        // This is reached only after a merge, either from checkAndPull passing
                        // localChanged true or from a rebase setting changedLocally.
                        return Outcome.Synced(pushed.version, db, credentials = keys.adopted(),
                            storage = pushed.storage)
                    }
                    is SyncClient.PushOutcome.Conflict ->
                        // Merge the server's copy in and retry.
                        rebase()?.let { return it }
                    is SyncClient.PushOutcome.Failed -> {
                        val err = SyncClient.Result.Err(pushed.status, pushed.message)
                        // A server refusal ends the loop at once. The needsSubscription flag is
                        // carried over from the error.
                        return keptLocally(Outcome.Failed(err.describe(), err.needsSubscription))
                    }
                }
            }
            // All four attempts met a Conflict. The last rebase merged after the last put, so the
            // merged copy is serialized again before keptLocally saves it to the device.
            bytes = Kdbx.write(db, keys.write)
            return keptLocally(Outcome.Failed("Sync kept conflicting — try again"))
        }

        /** Rebase on the version that just beat us. */
        private fun rebase(): Outcome? {
            // The full current copy is fetched, not just newer data, because the put has already
            // shown that the server moved on.
            when (val r = client.getVault(token, vaultId)) {
                is SyncClient.Result.Ok -> {
                    val latest = r.value
                    // A refused blob or an unopenable blob ends the reconciliation, but the copy
                    // merged so far is still kept on the device.
                    if (!KdfGuard.allows(latest.blob, keys.trusted)) return keptLocally(kdfJump())
                    val theirs = keys.open(latest.blob) ?: return keptLocally(keyMismatch())
                    // The key this device writes on becomes the server's, if it is the newer of the two keys.
                    keys.write = keys.newer(db, theirs)
                    // The server's copy is merged with our current state, and the rebased version
                    // becomes the base for the next put. Returning null tells run to try again.
                    db = Kdbx.merge(theirs.database, db, MergeMode.Synchronize).database
                    baseVersion = latest.version
                    changedLocally = true
                    return null
                }
                is SyncClient.Result.Err -> return keptLocally(Outcome.Failed(r.describe()))
            }
        }

        // The server can't take our copy, but the merged copy is real — write it to this device.
        // No-op when we changed nothing.
        private fun keptLocally(failure: Outcome.Failed): Outcome {
            // Without a merge the device already holds what we tried to push, so the failure is
            // returned unchanged.
            if (!changedLocally) return failure
            // If the local write fails, the failure goes back without localMerge, because nothing
            // merged exists on the device.
            writer.write(bytes, keys.write)?.let { return failure }
            // LocalMerge records the server version this merge was based on, so the caller can
            // track it.
            return failure.copy(localMerge = Outcome.LocalMerge(db, baseVersion, keys.adopted()))
        }
    }

    /**
     * The keys a device may open the server's copy with, and the one it writes under.
     * [open] tries [write], then [local], then the others.
     */
    private class Keys(
        val local: Credentials,
        private val others: List<Credentials>,
        // The local vault's KDF settings, which a server blob is judged against (see [KdfGuard]).
        // Read out of the vault, never out of the server's blob.
        val trusted: KdfParameters?,
    ) {
        /**
         * This is the key that outgoing blobs are serialized under. Only checkAndPull and rebase
         * change it, through newer.
         */
        var write: Credentials = local

        fun open(blob: ByteArray): Opened? {
            // Duplicates are dropped with distinct, so a write key equal to the local key is tried
            // only once.
            for (key in (listOf(write, local) + others).distinct()) {
                // The loop returns on the first key that opens the blob and pairs the database
                // with that key. A key that fails moves on to the next one.
                return openBlob(blob, key)?.let { Opened(it, key) } ?: continue
            }
            return null
        }

        /**
         * The server's key when it differs from [write] and its master key changed no earlier than
         * ours; otherwise [write].
         */
        fun newer(ours: KdbxDatabase, server: Opened): Credentials =
            if (server.credentials === write ||
                ours.masterKeyChanged() > server.database.masterKeyChanged()
            ) write else server.credentials
    }

    /**
     * Keeps an opened server database together with the exact key object that opened it, so newer
     * can compare keys by identity.
     */
    private class Opened(val database: KdbxDatabase, val credentials: Credentials)

    /**
     * These are the results the caller acts on. Only Synced and a Failed carrying localMerge mean
     * the device now holds a copy that must be reloaded.
     */
    sealed interface Outcome {
        /** Server has not changed since we last synced; nothing to do. */
        data class UpToDate(val version: Int) : Outcome

        /** Our changes reached the server without merging; track this version. */
        data class Pushed(val version: Int, val storage: StorageUse? = null) : Outcome

        /**
         * The vault on this device changed — adopted from the server, or merged and pushed — and was
         * written; the caller should load [database]. [credentials] is set when the vault is now written
         * under a key other than the local one.
         */
        data class Synced(
            val version: Int,
            val database: KdbxDatabase,
            val credentials: Credentials? = null,
            // Set when the push happened.
            val storage: StorageUse? = null,
        ) : Outcome {
            /**
             * The string shows only the version and whether the vault was rekeyed. The database
             * and credentials are left out of it.
             */
            override fun toString(): String = "Synced(version=$version, rekeyed=${credentials != null})"
        }

        /**
         * @param localMerge set for a push that could not go through: the merged copy that now exists
         * on this device alone.
         */
        data class Failed(
            val message: String,
            /** The server refused because of the account's plan. */
            val needsSubscription: Boolean = false,
            /** None of the keys held here open this vault's copy on the server. */
            val keyMismatch: Boolean = false,
            val localMerge: LocalMerge? = null,
        ) : Outcome

        /** A merged copy that lives here, not on the server — see [Failed.localMerge]. */
        class LocalMerge(
            val database: KdbxDatabase,
            val serverVersion: Int,
            // Present when the merged copy must be written under another key than the local one.
            val credentials: Credentials? = null,
        ) {
            /**
             * Like Synced, the string leaves out the database and key and reports only whether a
             * different key is needed.
             */
            override fun toString(): String =
                "LocalMerge(serverVersion=$serverVersion, rekeyed=${credentials != null})"
        }
    }

    /**
     * Opens [blob] with [credentials]; null when it doesn't open.
     */
    private fun openBlob(blob: ByteArray, credentials: Credentials): KdbxDatabase? =
        (Kdbx.read(blob, credentials) as? KdbxResult.Success)?.database
}
