/*
 * Checks the stores that live under the folder set by the llaves.configDir property: sync links,
 * the saved account and the CLI access marker. Each store is recreated for every call, so each
 * check reads back from disk. It also checks that the sync URL comes from llaves.syncUrl.
 */
package com.obvitro.llaves.sync.store

import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SyncStoresTest {
    @TempDir
    lateinit var dir: File

    @AfterTest
    fun clear() {
        // Clears both properties so later tests fall back to their defaults.
        System.clearProperty("llaves.configDir")
        System.clearProperty("llaves.syncUrl")
    }

    @Test
    fun `links, the saved account and the CLI marker live in the configured folder`() {
        System.setProperty("llaves.configDir", dir.path)
        System.setProperty("llaves.syncUrl", "http://localhost:8080/sync")
        assertEquals(dir, LlavesConfig.dir())
        assertEquals("http://localhost:8080/sync", SyncDefaults.url())

        val vault = "/home/ana/vault.kdbx"
        // Link saved at version 3 for account ana.
        SyncLinkStore().save(mapOf(vault to SyncLink("00000000-0000-0000-0000-000000000001", 3, account = "ana")))
        // An update never moves a link's version back, and keeps the pending handshake.
        SyncLinkStore().update { it[vault] = it.getValue(vault).copy(version = 2).markedPending("m1") }
        val link = SyncLinkStore().load().getValue(vault)
        // The update asked for version 2, but the stored link stays at 3.
        assertEquals(3, link.version)
        assertTrue(link.activeFor("ana") && link.pending)
        // Confirming with a mark other than the pending one leaves the link pending, while the
        // matching mark "m1" clears it.
        assertTrue(link.confirmed(4, markAtStart = "m0").pending)
        assertFalse(link.confirmed(4, markAtStart = "m1").pending)

        SyncAccountStore().save(SyncAccount("ana", "token", ByteArray(32) { 1 }))
        val account = SyncAccountStore().load()!!
        assertEquals("token", account.token)
        assertContentEquals(ByteArray(32) { 1 }, account.labelKey)
        // The account file, which holds the token, must be readable and writable by its owner
        // only. This check needs a POSIX file system.
        val perms = Files.getPosixFilePermissions(File(dir, "sync-account.properties").toPath())
        assertEquals("rw-------", PosixFilePermissions.toString(perms))
        // Saving null removes the account, and load then returns null.
        SyncAccountStore().save(null)
        assertNull(SyncAccountStore().load())

        SyncCliAccess().set(true)
        assertTrue(SyncCliAccess().allowed())
        SyncCliAccess().set(false)
        assertFalse(SyncCliAccess().allowed())
    }
}
