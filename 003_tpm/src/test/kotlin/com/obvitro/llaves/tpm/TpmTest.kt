/*
 * Runs the TPM code against a fresh software TPM for each test. Swtpm sets llaves.tpm.tcti while
 * it runs and clears it on close. The tests cover status detection, sealing with and without a
 * PIN, and QuickUnlockStore's enrolment, PIN counting and expiry. They also cover forgetting,
 * against a clock counted in seconds, and the interplay between the chip's lockout and the store's
 * own limit of five wrong PINs.
 */
package com.obvitro.llaves.tpm

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class TpmTest {
    /**
     * A 32-byte secret seals, while 33 bytes are refused.
     */
    private val secret = ByteArray(32) { it.toByte() }

    private fun withTpm(block: (Swtpm) -> Unit) = Swtpm().use(block)

    @Test
    fun `status and chip follow the connection setting`() = withTpm {
        assertEquals(TpmStatus.AVAILABLE, Tpms.status())
        assertIs<LinuxTpm>(Tpms.chip())
        // A missing device makes the status NO_CHIP and makes chip throw. Closing the Swtpm clears
        // the property afterwards.
        System.setProperty("llaves.tpm.tcti", "device:/dev/no-such-tpm")
        assertEquals(TpmStatus.NO_CHIP, Tpms.status())
        assertFailsWith<TpmException.Unavailable> { Tpms.chip() }
    }

    @Test
    fun `seal and unseal with and without a PIN`() = withTpm {
        val tpm = LinuxTpm(it.tcti)
        assertContentEquals(secret, tpm.unseal(tpm.seal(secret, null), null))
        val blob = tpm.seal(secret, "1234".toCharArray())
        assertContentEquals(secret, tpm.unseal(blob, "1234".toCharArray()))
        assertFailsWith<TpmException.WrongPin> { tpm.unseal(blob, "9999".toCharArray()) }
        assertFailsWith<IllegalArgumentException> { tpm.seal(ByteArray(33), null) }
    }

    /**
     * Each store gets its own temporary folder, and the clock is injected.
     */
    private fun store(now: () -> Long) =
        QuickUnlockStore(Files.createTempDirectory("qu").toFile(), Tpms::chip, now)

    @Test
    fun `quick unlock enroll, unlock, wrong PIN, password used, expiry and forget`() = withTpm {
        var clock = 1_000_000L
        val store = store { clock }
        val vault = File("vault.kdbx").path
        store.enroll(vault, "hunter2".toCharArray(), "/keys/a.keyx", "2468".toCharArray(), days = 7)
        val back = store.unlock(vault, "2468".toCharArray())
        assertEquals("hunter2", String(back.password!!))
        assertEquals("/keys/a.keyx", back.keyFile)

        // One wrong PIN leaves 4 of 5 tries.
        assertEquals(4, assertFailsWith<QuickUnlockStore.Refusal.WrongPin> { store.unlock(vault, "0000".toCharArray()) }.triesLeft)
        clock += 6 * 86_400L
        // Using the password resets the wrong-PIN count and restarts the 7-day window. After 12
        // days in all, the unlock below still works, and at 14 days (8 since the reset) the
        // enrolment has expired.
        store.passwordUsed(vault)
        assertEquals(0, store.record(vault)!!.wrongPins)
        clock += 6 * 86_400L
        assertEquals("hunter2", String(store.unlock(vault, "2468".toCharArray()).password!!))
        clock += 2 * 86_400L
        assertFailsWith<QuickUnlockStore.Refusal.Expired> { store.unlock(vault, "2468".toCharArray()) }

        store.forget(vault)
        assertNull(store.record(vault))
        // With no record left, unlock fails with TpmException.Unavailable rather than a Refusal.
        assertFailsWith<TpmException.Unavailable> { store.unlock(vault, null) }
    }

    @Test
    fun `the chip's lockout answers before the store's count`() = withTpm {
        val store = store { 0L }
        // The clock stays at 0, so days = 0 never expires during the test.
        store.enroll("v.kdbx", null, null, "2468".toCharArray(), days = 0)
        val refusals = (1..5).map { runCatching { store.unlock("v.kdbx", "1".toCharArray()) }.exceptionOrNull() }
        // The chip's lockout keeps its default settings here, and the fifth refusal is LockedOut,
        // not the store's Forgotten.
        assertIs<QuickUnlockStore.Refusal.LockedOut>(refusals.last())
    }

    @Test
    fun `five wrong PINs forget the envelope`() = withTpm {
        // Raises the chip's allowed tries to 32 and clears any lockout, so the store's count of
        // five is reached first.
        it.tool("tpm2_dictionarylockout", "--setup-parameters", "--max-tries=32", "--clear-lockout")
        val store = store { 0L }
        store.enroll("v.kdbx", "pw".toCharArray(), null, "2468".toCharArray(), days = 0)
        repeat(4) { assertFailsWith<QuickUnlockStore.Refusal.WrongPin> { store.unlock("v.kdbx", "1".toCharArray()) } }
        // The fifth wrong PIN forgets the enrolment, and its record is gone.
        assertFailsWith<QuickUnlockStore.Refusal.Forgotten> { store.unlock("v.kdbx", "1".toCharArray()) }
        assertNull(store.record("v.kdbx"))
    }
}
