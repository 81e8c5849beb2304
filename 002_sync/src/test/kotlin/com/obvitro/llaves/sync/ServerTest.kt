package com.obvitro.llaves.sync

import com.obvitro.llaves.stubs.SyncServerStandIn
import com.obvitro.llaves.sync.store.SyncDefaults
import kotlin.test.AfterTest
import kotlin.test.assertIs

/**
 * Runs each test against a fresh sync server stand-in on a free loopback port, reached through the
 * code's own sync URL setting.
 */
abstract class ServerTest {
    protected val server: SyncServerStandIn =
        SyncServerStandIn.start().also { System.setProperty("llaves.syncUrl", it.baseUrl) }
    protected val client = SyncClient(SyncDefaults.url())
    protected val password = "correct horse".toCharArray()

    @AfterTest
    fun stopServer() {
        server.stop()
        System.clearProperty("llaves.syncUrl")
    }

    protected fun register(handle: String = "alice"): AccountRecovery.SignedIn =
        ok(AccountRecovery.signIn(client, handle, password, register = true))

    /** Registers [handle] and marks it paid, as only a test may. */
    protected fun subscriber(handle: String = "alice"): AccountRecovery.SignedIn =
        register(handle).also { server.account(it.session.account.handle)!!.paid = true }

    protected fun <T> ok(r: SyncClient.Result<T>): T = assertIs<SyncClient.Result.Ok<T>>(r, "$r").value

    protected fun err(r: SyncClient.Result<*>): SyncClient.Result.Err = assertIs(r)
}
