/*
 * Runs AccountRecovery and the sync client against the ServerTest server through whole account
 * flows. The flows are registration, sign-in, signing out one session or all, deletion, password
 * reset by recovery code or mailed code, label repair, and the subscription check on pushing. Each
 * sign-in derives keys again from the handle and password, so labels sealed in one session must
 * open in the next. Refusals are checked by the HTTP status or the message the client reports.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.kdbx.Credentials
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccountServerTest : ServerTest() {
    private val newPassword = "battery staple".toCharArray()

    /**
     * register = false signs in to an existing account; with true the handle must still be free.
     */
    private fun signIn(pw: CharArray) = AccountRecovery.signIn(client, "alice", pw, register = false)

    @Test
    fun `register, sign in, sign out everywhere and delete the account`() {
        // The handle is stored trimmed and lowercased.
        val first = register(" Alice ")
        assertEquals("alice", first.session.account.handle)
        assertEquals("That account name is already taken",
            err(AccountRecovery.signIn(client, "alice", password, register = true)).describe(SyncCall.REGISTER))
        assertEquals(401, err(signIn("wrong password".toCharArray())).status)
        // The same handle and password give the same account keys on the next sign-in.
        val second = ok(signIn(password))
        assertEquals("Home", second.keys.openLabel(first.keys.sealLabel("Home")))

        ok(client.logout(first.session.token))
        // Logging out ends only that token; the second session is still used below.
        assertEquals(SIGNED_OUT, err(client.accountStatus(first.session.token)).describe())
        val third = ok(signIn(password))
        ok(client.logoutAll(second.session.token))
        // logoutAll, called from the second session, also ends the third.
        assertEquals(401, err(client.accountStatus(third.session.token)).status)

        val token = ok(signIn(password)).session.token
        // Deleting needs the current password; a wrong one is refused and the account stays.
        assertTrue(err(AccountRecovery.deleteAccount(client, token, "alice", newPassword)).isWrongPassword)
        ok(AccountRecovery.deleteAccount(client, token, "alice", password))
        assertEquals(401, err(signIn(password)).status)
    }

    @Test
    fun `a recovery code resets the password and keeps the vault names readable until removed`() {
        val me = register()
        val label = me.keys.sealLabel("Home")
        // The exported label key goes along so it can be kept sealed under the new code; the
        // status then reports that a code is set.
        val code = ok(AccountRecovery.createCode(client, me.session.token, "alice", password, me.keys.exportLabelKey()))
        assertTrue(ok(client.accountStatus(me.session.token)).recovery!!.code)

        // The code is accepted in lowercase, and a label sealed before the reset still opens, so
        // the label key outlives the password change.
        val reset = ok(AccountRecovery.resetWithCode(client, "alice", code.lowercase(), newPassword))
        assertEquals("Home", reset.keys.openLabel(label))
        assertEquals(401, err(signIn(password)).status)
        val again = ok(signIn(newPassword))
        assertFalse(again.keys.provisional)
        assertEquals("Home", again.keys.openLabel(label))

        assertFalse(ok(AccountRecovery.removeCode(client, again.session.token, "alice", newPassword)).code)
        // A removed code can no longer reset the password.
        assertEquals(401, err(AccountRecovery.resetWithCode(client, "alice", code, password)).status)
    }

    @Test
    fun `a verified recovery e-mail gets a mailed code that resets the password`() {
        val token = register().session.token
        val set = ok(AccountRecovery.setEmail(client, token, "alice", password, " alice@mail.example ", "en"))
        assertEquals("alice@mail.example", set.email)
        assertFalse(set.emailVerified)
        assertEquals("invalid or expired code", err(client.verifyRecoveryEmail(token, "00000000")).describe())
        // The test server's outbox holds the verification code it mailed; sending it marks the
        // address verified.
        assertTrue(ok(client.verifyRecoveryEmail(token, server.outbox.last().code)).emailVerified)

        ok(client.forgotPassword("alice", "en"))
        val mailed = server.outbox.last()
        assertEquals("alice@mail.example", mailed.to)
        // Typed as the person reads it, in two groups.
        val reset = ok(AccountRecovery.resetWithCode(client, "alice", mailed.code.chunked(4).joinToString(" "), newPassword))
        assertEquals(401, err(signIn(password)).status)
        assertNull(ok(AccountRecovery.removeEmail(client, reset.session.token, "alice", newPassword)).email)
    }

    @Test
    fun `repair re-seals the vault names these keys can't open`() {
        val me = subscriber()
        val token = me.session.token
        // A label sealed with another account's keys, which these keys can't open.
        val foreign = AccountKeys.derive("bob", "another password").sealLabel("Lost")
        val (broken, _) = ok(client.createVault(token, foreign, byteArrayOf(1)))
        ok(client.createVault(token, me.keys.sealLabel("Fine"), byteArrayOf(2)))

        // Only the unreadable vault is sealed again, so the count is 1; a second run finds nothing
        // left to repair and returns 0.
        assertEquals(1, ok(AccountRecovery.repairLabels(client, token, me.keys, mapOf(broken to "Work"))))
        assertEquals(setOf("Work", "Fine"), ok(client.listVaults(token)).map { me.keys.openLabel(it.labelEnc) }.toSet())
        assertEquals(0, ok(AccountRecovery.repairLabels(client, token, me.keys, mapOf(broken to "Work"))))
    }

    @Test
    fun `an unpaid account may not sync, and the Play check answers unpaid`() {
        val token = register().session.token
        assertTrue(client.health())
        val status = ok(client.accountStatus(token))
        assertEquals("alice", status.account.handle)
        // A fresh account has no subscription: it may not sync, its storage stands at 0%, and the
        // Play check reports it inactive.
        assertFalse(status.subscription.maySync)
        assertEquals(0, status.storage!!.percent)
        assertFalse(ok(client.verifyPlayPurchase(token, "purchase-token")).active)

        val db = vaultWith("A")
        val pushed = SyncService.pushAfterSave(client, token, UUID.randomUUID().toString(), 1,
            Credentials.password("pw"), db, { null })
        // pushAfterSave turns the refusal into a Failed outcome that asks for a subscription.
        val failed = assertIs<SyncService.Outcome.Failed>(pushed)
        assertTrue(failed.needsSubscription)
        assertEquals(SUBSCRIPTION_REQUIRED, failed.message)
    }
}
