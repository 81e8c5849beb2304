/*
 * Keeps pending edits on disk as encrypted KDBX files and finds them again by key. Each name
 * starts with a hashed prefix of the key, followed by a random part and a suffix. newEditFile and
 * newVaultFile only choose a name; write stores the bytes through the injected writer after making
 * and locking down the folder; filesFor lists a key's drafts later. markPath links a path to a
 * draft through a marker file, which waitingPaths reads back. read turns any file into a
 * DraftContent, choosing the decoder by suffix, and delete and deleteAll remove drafts.
 */
package com.obvitro.llaves.sync.drafts

import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxError
import com.obvitro.llaves.core.kdbx.KdbxResult
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Stages pending edits as encrypted `.kdbx` files under [dir]: edit files and vault files, each
 * named after a hashed key, plus `.path` markers recording which paths a draft belongs to.
 */
class EditDraftStore(
    private val dir: File,
    // Injectable writer; defaults to an atomic write.
    private val writeFile: (File, ByteArray) -> Unit = ::writeAtomically,
) {
    // Not a secret (lowercase truncated SHA-256): it only groups a key's files under a stable,
    // case-insensitive name.
    private fun prefix(key: String): String {
        // Lowercasing first makes "Key" and "key" map to the same prefix and so to the same files.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(key.lowercase().toByteArray(Charsets.UTF_8))
        // The first 16 of the 32 digest bytes become 32 hex characters, none of them '-'.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }

    // Random per save attempt, so file names are unguessable and do not repeat.
    private fun randomName(): String =
        ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * Produces names like <32 hex>-<16 hex>-edit.kdbx; no file exists until write is called with
     * it.
     */
    fun newEditFile(key: String): File = File(dir, "${prefix(key)}-${randomName()}$EDIT_SUFFIX")

    fun newVaultFile(key: String): File = File(dir, "${prefix(key)}-${randomName()}$VAULT_SUFFIX")

    fun write(file: File, bytes: ByteArray) {
        // The folder is made and restricted before every write, so a folder deleted in between is
        // recreated.
        prepareDir()
        writeFile(file, bytes)
    }

    private fun prepareDir() {
        dir.mkdirs()
        // Claim the folder ourselves instead of trusting the umask (group/world bits off).
        if (dir.isPosix()) {
            Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
        }
    }

    /**
     * Named files belonging to [key], oldest first. Orphan temp files from a crash are removed on
     * sight: they are never valid, since renames are atomic.
     */
    fun filesFor(key: String): List<File> {
        val prefix = prefix(key)
        // listFiles returns null when the folder is missing or unreadable; orEmpty turns that into
        // no files.
        val files = dir.listFiles().orEmpty()
        // Temp files are named "." plus their target's name, so they begin with a dot and then
        // this prefix; the filter below never matches them.
        files.filter { it.name.startsWith(".$prefix") && it.name.endsWith(".tmp") }
            .forEach { it.delete() }
        return files
            .filter { it.name.startsWith(prefix) && (it.name.endsWith(EDIT_SUFFIX) || it.name.endsWith(VAULT_SUFFIX)) }
            .sortedBy(File::lastModified)
    }

    /**
     * Registers [path] as a key carried by [draft]. Written once per draft: an existing marker
     * is left as it is.
     */
    fun markPath(path: String, draft: File) {
        // For path "a/b" and draft "p1-r1-edit.kdbx" the marker is "<prefix of
        // a/b>-p1-r1-edit.kdbx.path", so there is one marker per path and draft pair.
        val marker = File(dir, "${prefix(path)}-${draft.name}$PATH_SUFFIX")
        if (marker.exists()) return
        prepareDir()
        writeFile(marker, path.toByteArray(Charsets.UTF_8))
    }

    /**
     * Distinct paths with a waiting draft, sorted, skipping the draft [except]. Markers of
     * vanished drafts are cleaned up on sight.
     */
    fun waitingPaths(except: File? = null): List<String> = dir.listFiles().orEmpty()
        .filter { it.name.endsWith(PATH_SUFFIX) }
        .mapNotNull { marker ->
            val draft = File(dir, marker.name.substringAfter('-').removeSuffix(PATH_SUFFIX))
            // A marker whose draft is gone is deleted and yields nothing; an unreadable or blank
            // marker also yields nothing but is kept.
            when {
                !draft.exists() -> { marker.delete(); null }
                draft == except -> null
                else -> runCatching { marker.readText() }.getOrNull()?.takeIf { it.isNotBlank() }
            }
        }
        .distinct()
        .sorted()

    /**
     * Nothing here throws: an undecryptable, wrong-keyed or unreadable file becomes a value,
     * so one bad file cannot take out a whole merge pass.
     */
    fun read(file: File, credentials: Credentials): DraftContent {
        // A read failure, such as a file removed between listing and reading, becomes Damaged
        // instead of an exception.
        val bytes = runCatching { file.readBytes() }.getOrElse { return DraftContent.Damaged }
        // Any file without the vault suffix is treated as an edit file and handed to
        // EditDraftCodec.
        if (!file.name.endsWith(VAULT_SUFFIX)) return EditDraftCodec.decode(bytes, credentials)
        // Vault files are complete KDBX databases.
        return when (val opened = runCatching { Kdbx.read(bytes, credentials) }.getOrNull()) {
            // null means Kdbx.read threw. Only WrongCredentials maps to WrongKey, and every other
            // failure maps to Damaged. On success, the file's modification time is passed on in
            // seconds.
            null -> DraftContent.Damaged
            is KdbxResult.Success ->
                DraftContent.VaultChanges(opened.database, file.lastModified() / 1000)
            is KdbxResult.Failure ->
                if (opened.error == KdbxError.WrongCredentials) DraftContent.WrongKey
                else DraftContent.Damaged
        }
    }

    fun delete(file: File) {
        // The result of delete is ignored, so a file that cannot be removed stays and is listed
        // again by filesFor.
        file.delete()
    }

    fun deleteAll(key: String) {
        // Goes through filesFor, so the key's orphan temp files are swept first.
        filesFor(key).forEach(::delete)
    }

    private companion object {
        const val EDIT_SUFFIX = "-edit.kdbx"
        const val VAULT_SUFFIX = "-vault.kdbx"
        // Marker suffix; the hex prefix has no '-', so waitingPaths splits the draft name off
        // after the first '-'.
        const val PATH_SUFFIX = ".path"
    }
}
