/*
 * Keeps the table of links, keyed by vault href, in one properties file shared across threads and
 * processes. Readers call load without locking and get an empty table on any failure. Writers go
 * through save or update, which take the lock. update reloads strictly, so a corrupt file aborts
 * the write instead of being replaced by an empty table.
 */
package com.obvitro.llaves.sync.store

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Properties

/**
 * Persists the sync link table at `LlavesConfig.dir()/sync-links.properties` as plain properties
 * text. Best-effort read; the absence of a file just means "nothing synced yet".
 *
 * Writes run under [locked]: an in-process monitor plus an exclusive lock on a sidecar
 * `.lock` file, so the load-modify-save of [update] is serialized across threads and processes.
 */
class SyncLinkStore(private val file: File = File(LlavesConfig.dir(), "sync-links.properties")) {

    /** Reads the link table; any failure yields an empty table. */
    fun load(): Map<String, SyncLink> = runCatching { loadStrictly() }.getOrDefault(emptyMap())

    /** Like [load], but a found-but-unreadable table is an error rather than "no links". */
    private fun loadStrictly(): Map<String, SyncLink> {
        // Only absence means empty; an existing file that fails to parse surfaces as an
        // IOException.
        if (!file.exists()) return emptyMap()
        val props = Properties()
        try {
            FileInputStream(file).use { props.load(it) }
        } catch (e: IllegalArgumentException) { // \u-escape decoding fault on binary garbage
            // Wrapping as IOException gives update a single I/O failure type for a garbled file;
            // load swallows it either way.
            throw IOException("unreadable sync links file ${file.path}: ${e.message}", e)
        }
        return linksFromProperties(props)
    }

    /**
     * Overwrites the whole table without reading it first, unlike update.
     */
    fun save(links: Map<String, SyncLink>) = locked { writeLinks(links) }

    /**
     * Read-modify-write under the lock, returning what was WRITTEN. The mutation gets the
     * current table and edits it in place.
     */
    fun update(change: (MutableMap<String, SyncLink>) -> Unit): Map<String, SyncLink> = locked {
        // The strict load throws here on a garbled file, before anything is written.
        val before = loadStrictly()
        val after = before.toMutableMap()
        change(after)
        // Never regress a row's version below what was stored for the same server vault.
        for ((href, link) in after) {
            val beforeLink = before[href] ?: continue
            // For example, if the stored version is 9 and the change sets 7 for the same
            // serverVaultId, 9 is kept. A different serverVaultId, a new row, or a removed row is
            // written as the change left it.
            if (beforeLink.serverVaultId == link.serverVaultId && beforeLink.version > link.version) {
                after[href] = link.copy(version = beforeLink.version)
            }
        }
        writeLinks(after)
        // Returns the table after the version guard, which can differ from what change produced.
        after
    }

    private fun writeLinks(links: Map<String, SyncLink>) =
        writePrivately(file) { linksToProperties(links).store(it, null) }

    /** Runs [block] under the table's cross-process lock. */
    private fun <T> locked(block: () -> T): T {
        return synchronized(JVM_LOCK) { // the OS lock is process-wide; serialize our own threads first
            // The parent directory must exist before the sidecar lock file can be created beside
            // the table.
            file.parentFile?.mkdirs()
            val lockFile = File(file.path + ".lock")
            // lock() blocks until this process holds the exclusive lock on the sidecar, and the
            // table file itself is never locked.
            RandomAccessFile(lockFile, "rw").use { raf ->
                raf.channel.lock().use { block() } // closing the FileLock releases it
            }
        }
    }

    /**
     * Shared by every instance, so stores over different paths also serialize within one process.
     */
    private companion object {
        /** Intra-process serialization: two stores over one path must not interleave either. */
        val JVM_LOCK = Any()
    }
}
