/*
 * Checks LocalSave.save and PendingSaves using an in-memory VaultIo. Each save passes as baseline
 * the hash of the bytes it last wrote. When the file no longer matches that baseline, save merges
 * in what another writer left there. If that copy cannot be opened, save returns Unmergeable and
 * leaves the file untouched.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.core.kdbx.KdbxError
import com.obvitro.llaves.core.kdbx.KdbxResult
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LocalSaveTest {
    /**
     * Reads return null until the first write.
     */
    private class MemoryVault(var bytes: ByteArray? = null) : VaultIo {
        override fun read(): ByteArray? = bytes
        override fun write(bytes: ByteArray) { this.bytes = bytes }
    }

    private val key = Credentials.password("pw")

    /**
     * Requires bytes to have been written, and fails with a ClassCastException if they do not open
     * with key.
     */
    private fun opened(bytes: ByteArray?) = (Kdbx.read(bytes!!, key) as KdbxResult.Success).database

    @Test
    fun `a save writes the vault and pending saves tell whether one happened since a mark`() {
        val io = MemoryVault()
        val first = assertIs<LocalSave.Result.Saved>(LocalSave.save(io, vaultWith("A"), key, key, baseline = null))
        val next = KdbxEdit.addEntry(first.database, first.database.root.uuid, "B", "", "")
        // The disk still holds exactly the first save's bytes, so the baseline matches and no
        // merge happens.
        val second = assertIs<LocalSave.Result.Saved>(LocalSave.save(io, next, key, key, LocalSave.hash(first.bytes)))
        assertFalse(second.merged)
        assertContentEquals(second.bytes, io.bytes)
        assertEquals(setOf("A", "B"), titlesOf(opened(io.bytes)))

        val pending = PendingSaves()
        // A mark stays caught up until saved records a newer save for the same vault.
        val mark = pending.mark("vault")
        assertTrue(pending.caughtUp("vault", mark))
        pending.saved("vault")
        assertFalse(pending.caughtUp("vault", mark))
    }

    @Test
    fun `a foreign write is merged in, and one that doesn't open is left alone`() {
        val io = MemoryVault()
        val first = LocalSave.save(io, vaultWith("A"), key, key, baseline = null) as LocalSave.Result.Saved
        val base = first.database
        // Another writer replaces the file, so its hash no longer matches the baseline passed
        // below.
        io.bytes = Kdbx.write(KdbxEdit.addEntry(base, base.root.uuid, "Theirs", "", ""), key)
        // Our edit also switches the cipher and the KDF, to check which format the merge keeps.
        val switched = KdbxFormat(KdbxCipher.CHACHA20, true, KdfParameters.AesKdf(10))
        val ours = KdbxEdit.addEntry(base, base.root.uuid, "Ours", "", "").copy(format = switched)
        val saved = assertIs<LocalSave.Result.Saved>(LocalSave.save(io, ours, key, key, LocalSave.hash(first.bytes)))
        assertTrue(saved.merged)
        assertEquals(setOf("A", "Theirs", "Ours"), titlesOf(opened(io.bytes)))
        // The merge keeps our format, both in the returned database and in the file on disk.
        assertEquals(listOf(switched, switched), listOf(saved.database.format, opened(io.bytes).format))

        // Written under a different password, so save cannot open it to merge.
        val foreign = Kdbx.write(base, Credentials.password("other"))
        io.bytes = foreign
        val refused = LocalSave.save(io, ours, key, key, LocalSave.hash(saved.bytes))
        assertEquals(LocalSave.Result.Unmergeable(KdbxError.WrongCredentials), refused)
        assertContentEquals(foreign, io.bytes)
    }
}
