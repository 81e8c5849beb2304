/*
 * Saves and restores the single sync connection as three text properties, with the label key bytes
 * Base64-encoded because properties hold only strings. Load turns every missing key or failure
 * into null. Saving null deletes the file, so the next load reports no connection.
 */
package com.obvitro.llaves.sync.store

import java.io.File
import java.io.FileInputStream
import java.util.Base64
import java.util.Properties

/**
 * Persists the saved sync connection ([SyncAccount]) at [LlavesConfig.dir]`/sync-account.properties`,
 * written via [writePrivately]. A missing or unreadable file just means "sync not connected", so the
 * read is best-effort ([runCatching]).
 *
 * @param file the store; defaults to the config directory's sync-account.properties.
 */
class SyncAccountStore(private val file: File = File(LlavesConfig.dir(), "sync-account.properties")) {

    /** Reads the saved connection, or null if none is saved (or the file is unreadable). */
    fun load(): SyncAccount? = runCatching {
        // A directory or an absent path counts as no saved connection.
        if (!file.isFile) return@runCatching null
        val props = Properties().apply { FileInputStream(file).use { load(it) } }
        // All three keys must be present; a partial file yields null rather than a half-built
        // account.
        val handle = props.getProperty("handle") ?: return@runCatching null
        val token = props.getProperty("token") ?: return@runCatching null
        val labelKey = props.getProperty("labelKey") ?: return@runCatching null
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which runCatching
        // turns into null.
        SyncAccount(handle, token, Base64.getDecoder().decode(labelKey))
    }.getOrNull()

    /** Saves [account], or clears the saved connection when it's null. */
    fun save(account: SyncAccount?) {
        // The delete result is ignored, so clearing when no file exists is not an error.
        if (account == null) { file.delete(); return }
        val props = Properties().apply {
            setProperty("handle", account.handle)
            setProperty("token", account.token)
            // Round-trips with the decoder in load; for example, the bytes 0x00 0xFF are stored as
            // "AP8=".
            setProperty("labelKey", Base64.getEncoder().encodeToString(account.labelKey))
        }
        writePrivately(file) { out -> props.store(out, null) }
    }
}
