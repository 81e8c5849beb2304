package com.obvitro.llaves.sync

import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.core.kdbx.KdbxResult
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.sync.SyncService.Outcome
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class HostedSyncTest : ServerTest() {
    private val key = Credentials.password("master")
    /**
     * Registered and marked paid on this test's server; its session token authenticates every call
     * below.
     */
    private val me = subscriber()
    private val token = me.session.token

    /** A device's disk: keeps what sync writes there. */
    private class Disk : LocalWriter {
        /**
         * Stays null until sync writes, so the `disk.bytes!!` checks also prove that the sync path
         * wrote to the device.
         */
        var bytes: ByteArray? = null
        override fun write(bytes: ByteArray): String? { this.bytes = bytes; return null }
    }

    /**
     * Unwraps the result with ok, failing the test on an Err, and yields the hosted id and
     * version. The label is sealed with the account's keys, and listVaults hands it back only as
     * labelEnc.
     */
    private fun enable(db: KdbxDatabase) =
        ok(SyncService.enable(client, token, me.keys.sealLabel("Home"), db, key, me.keys, "Home"))

    @Test
    fun `sync is turned on once per vault and the listing diffs against the linked vaults`() {
        val db = vaultWith("A")
        val (id, version) = enable(db)
        // A second device turning on the same vault merges into the hosted copy.
        val other = KdbxEdit.addEntry(db, db.root.uuid, "B", "", "")
        assertEquals(id to version + 1, enable(other))

        val listed = ok(client.listVaults(token))
        assertEquals("Home", me.keys.openLabel(listed.single().labelEnc))
        // Linked locally at version 3 but absent from the listing, so diff reports it as Removed.
        val gone = "00000000-0000-0000-0000-000000000000"
        // Changed carries the linked version and then the hosted one. Removed links come after the
        // listed vaults.
        assertEquals(
            listOf(SyncIndex.Change.Changed(id, version, version + 1), SyncIndex.Change.Removed(gone)),
            SyncIndex.diff(listed, mapOf(id to version, gone to 3)),
        )
        // With no links at all, the one hosted vault is New.
        assertIs<SyncIndex.Change.New>(SyncIndex.diff(listed, emptyMap()).single())
    }

    @Test
    fun `saves from two devices merge, and the others check, pull and download the result`() {
        val base = vaultWith("Start")
        val (id, v1) = enable(base)
        val ours = KdbxEdit.addEntry(base, base.root.uuid, "Ours", "", "")
        // Ours starts from v1, which is still the hosted version, so it goes up without a
        // conflict.
        val pushed = assertIs<Outcome.Pushed>(SyncService.pushAfterSave(client, token, id, v1, key, ours, Disk()))
        // The other device saved from the same base: its push conflicts and merges.
        val theirs = KdbxEdit.addEntry(base, base.root.uuid, "Theirs", "", "")
        val disk = Disk()
        // Theirs also starts from v1, but the server is now at pushed.version. The service merges
        // both sides, pushes the merge at one version higher and writes it to disk.
        val merged = assertIs<Outcome.Synced>(SyncService.pushAfterSave(client, token, id, v1, key, theirs, disk))
        assertEquals(pushed.version + 1, merged.version)
        assertEquals(setOf("Start", "Ours", "Theirs"), titlesOf(merged.database))
        assertEquals(setOf("Start", "Ours", "Theirs"), titlesOf(assertIs<KdbxResult.Success>(Kdbx.read(disk.bytes!!, key)).database))

        val pulled = assertIs<Outcome.Synced>(
            SyncService.checkAndPull(client, token, id, pushed.version, key, ours, localDirty = false, Disk()))
        assertEquals(titlesOf(merged.database), titlesOf(pulled.database))
        // At the hosted version, nothing is pulled and the outcome carries that version.
        assertEquals(Outcome.UpToDate(merged.version),
            SyncService.checkAndPull(client, token, id, merged.version, key, pulled.database, localDirty = false, Disk()))
        val downloaded = assertIs<Outcome.Synced>(SyncService.download(client, token, id, key, Disk()))
        assertEquals(titlesOf(merged.database), titlesOf(downloaded.database))
    }

    @Test
    fun `a push that keeps conflicting saves the last merged copy on the device`() {
        val base = vaultWith("Start")
        val (id, v1) = enable(base)
        // Another device saves just before each of our puts, so every put meets a conflict.
        var saves = 0
        // The hook runs before each request this client sends. It saves through `client` and not
        // through `racing`, so the rival save does not trigger the hook again.
        val racing = SyncClient(client.baseUrl, { request ->
            if (request.method == "PUT") {
                val latest = ok(client.getVault(token, id))
                val theirs = assertIs<KdbxResult.Success>(Kdbx.read(latest.blob, key)).database
                val saved = KdbxEdit.addEntry(theirs, theirs.root.uuid, "Other${++saves}", "", "")
                // Bumps the hosted version, so the PUT that follows is sent with a stale version
                // and conflicts.
                client.putVault(token, id, latest.version, Kdbx.write(saved, key))
            }
            // Only after the rival save is the intercepted request actually sent.
            UrlConnectionTransport().execute(request)
        })
        val disk = Disk()
        val ours = KdbxEdit.addEntry(base, base.root.uuid, "Ours", "", "")
        // The service gives up with Failed, but localMerge holds its last merge.
        val kept = assertIs<Outcome.Failed>(SyncService.pushAfterSave(racing, token, id, v1, key, ours, disk)).localMerge!!
        // Four Other titles mean four PUTs went through racing, each one beaten by a rival save,
        // and the kept copy merged even the last of them.
        assertEquals(setOf("Start", "Ours", "Other1", "Other2", "Other3", "Other4"), titlesOf(kept.database))
        assertEquals(titlesOf(kept.database), titlesOf(assertIs<KdbxResult.Success>(Kdbx.read(disk.bytes!!, key)).database))
    }

    @Test
    fun `a wrong master password and a far costlier server KDF are refused`() {
        val local = vaultWith("A")
        val (id, version) = enable(local)
        // A password that cannot open the hosted blob yields the WRONG_CREDENTIALS message, not an
        // exception.
        assertEquals(SyncService.WRONG_CREDENTIALS,
            assertIs<Outcome.Failed>(SyncService.download(client, token, id, Credentials.password("guess"), Disk())).message)

        // Eight Argon2 iterations against the local vault's one, where SyncRulesTest shows that
        // four times the trusted cost still passes.
        val costly = local.copy(format = cheapFormat(cheapArgon2(iterations = 8)))
        // Written straight through the client, so SyncService's guard is bypassed and the server
        // simply stores the costly blob.
        assertIs<SyncClient.PushOutcome.Updated>(client.putVault(token, id, version, Kdbx.write(costly, key)))
        // The local vault's KDF serves as the trusted one, so the pull is refused with KDF_JUMP.
        val refused = SyncService.checkAndPull(client, token, id, version, key, local, localDirty = false, Disk())
        assertEquals(SyncService.KDF_JUMP, assertIs<Outcome.Failed>(refused).message)
    }
}
