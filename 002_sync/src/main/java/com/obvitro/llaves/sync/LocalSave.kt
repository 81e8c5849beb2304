/*
 * Decides whether a save can write the vault file directly or must first fold in a foreign write,
 * then encrypts and writes, reporting each stage's failure as its own result. save compares a hash
 * of the current file bytes with a baseline held by the caller, while mergeIntoDisk skips that
 * check and always merges when a file exists. Both paths end in mergeAndWrite and write, so every
 * success returns a Saved whose bytes the caller can pass to hash to get the next baseline. The
 * object holds no state; the baseline lives with the caller.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxError
import com.obvitro.llaves.core.kdbx.KdbxResult
import com.obvitro.llaves.core.kdbx.MergeMode
import com.obvitro.llaves.core.kdbx.merge
import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * Saves the working [KdbxDatabase] to the local vault file without blindly clobbering an out-of-band
 * write.
 *
 * Before writing we compare the file's current hash with the baseline we last read or wrote; if it
 * changed (something else wrote the file), that write is merged into ours before writing. A file that
 * can't be read with the given credentials is surfaced as [Result.Unmergeable] and nothing is written.
 *
 * An encrypt failure leaves the file untouched.
 */
object LocalSave {

    /** SHA-256 of [bytes], used as the save baseline. */
    fun hash(bytes: ByteArray): ByteArray = sha256(bytes)

    /**
     * Only Saved and WriteFailed follow a call to io.write; the other failures return before any
     * write is attempted.
     */
    sealed interface Result {
        /** Written. [bytes]/[database]/[merged] is what is now on disk (the new baseline). */
        class Saved(
            val database: KdbxDatabase,
            val bytes: ByteArray,
            val merged: Boolean,
        ) : Result {
            /**
             * Prints only the merged flag; database and bytes are left out of the text.
             */
            override fun toString(): String = "Saved(merged=$merged)"
        }

        /** The on-disk file changed and couldn't be read for merging — the caller must resolve. */
        data class Unmergeable(val error: KdbxError) : Result

        // io.read threw, so nothing was parsed or written.
        data class ReadFailed(val cause: Exception) : Result

        // Kdbx.write threw, so io.write was never called.
        data class EncryptFailed(val cause: Exception) : Result

        // Encryption succeeded but io.write threw.
        data class WriteFailed(val cause: Exception) : Result
    }

    /**
     * Save [database]: merge in any out-of-band on-disk write (unless [overwrite]), then encrypt and
     * write.
     *
     * @param readCredentials credentials the on-disk file decrypts with.
     * @param writeCredentials credentials to encrypt with.
     * @param baseline the hash of the bytes last read or written; `null` means no baseline (skip the diff).
     * @param overwrite do NOT merge an out-of-band change; just write [database], clobbering the on-disk file.
     */
    fun save(
        io: VaultIo,
        database: KdbxDatabase,
        readCredentials: Credentials,
        writeCredentials: Credentials,
        baseline: ByteArray?,
        overwrite: Boolean = false,
    ): Result {
        // With no baseline there is nothing to compare against, so the file is not read at all;
        // overwrite skips the read too, so any foreign write is replaced.
        if (overwrite || baseline == null) return write(io, database, writeCredentials, merged = false)

        val onDisk = try {
            io.read()
        } catch (e: Exception) {
            // A read error ends the save before any write, so a file that can't be read is never
            // overwritten.
            return Result.ReadFailed(e)
        }

        // Missing or unchanged since the baseline → no out-of-band write to preserve.
        if (onDisk == null || hash(onDisk).contentEquals(baseline)) {
            // A null read means there is no file, and a matching hash means the bytes are exactly
            // the ones last read or written, for example the bytes of a previous Saved.
            return write(io, database, writeCredentials, merged = false)
        }

        // Something else wrote the file: merge theirs into ours, then write.
        return mergeAndWrite(io, onDisk, database, readCredentials, writeCredentials)
    }

    /**
     * Merge the CURRENT on-disk file into [database] and write the union. A missing file is simply
     * written; an unreadable file is [Result.Unmergeable] and nothing is written.
     */
    fun mergeIntoDisk(io: VaultIo, database: KdbxDatabase, credentials: Credentials): Result {
        val onDisk = try {
            io.read()
        } catch (e: Exception) {
            // The elvis applies to the whole try expression: an exception returns ReadFailed
            // first, and only a null read (no file) falls through to a plain write.
            return Result.ReadFailed(e)
        } ?: return write(io, database, credentials, merged = false)
        // The same credentials are used for both reading and writing, unlike save.
        return mergeAndWrite(io, onDisk, database, credentials, credentials)
    }

    // Parse theirs with [readCredentials], merge into [database], encrypt the union with writeCredentials, write.
    private fun mergeAndWrite(
        io: VaultIo,
        onDisk: ByteArray,
        database: KdbxDatabase,
        readCredentials: Credentials,
        writeCredentials: Credentials,
    ): Result = when (val theirs = Kdbx.read(onDisk, readCredentials)) {
        is KdbxResult.Failure -> Result.Unmergeable(theirs.error)
        is KdbxResult.Success -> {
            // Their database is passed first and ours second, in Synchronize mode, and only the
            // merged database is kept from the merge result, with the caller's cipher and KDF.
            val union = Kdbx.merge(theirs.database, database, MergeMode.Synchronize).database
                .copy(format = database.format)
            // The union is written, so Saved.database can differ from the caller's database and
            // should replace it.
            write(io, union, writeCredentials, merged = true)
        }
    }

    // Encrypt then write; the encrypt/write steps are distinguished so the caller can tell which failed.
    private fun write(io: VaultIo, database: KdbxDatabase, credentials: Credentials, merged: Boolean): Result {
        val bytes = try {
            Kdbx.write(database, credentials)
        } catch (e: Exception) {
            // Encryption finishes completely before io.write, so a failure here leaves the file
            // untouched.
            return Result.EncryptFailed(e)
        }
        try {
            io.write(bytes)
        } catch (e: Exception) {
            // Kept separate from EncryptFailed so the caller knows the bytes were produced but not
            // stored.
            return Result.WriteFailed(e)
        }
        // These are the exact bytes given to io.write, so hashing them gives the next baseline.
        return Result.Saved(database, bytes, merged)
    }
}

/** The version the cloud confirmed for this outcome; null for a failed sync. */
val SyncService.Outcome.confirmedVersion: Int?
    get() = when (this) {
        is SyncService.Outcome.Pushed -> version
        is SyncService.Outcome.Synced -> version
        is SyncService.Outcome.UpToDate -> version
        is SyncService.Outcome.Failed -> null
    }

/** The storage the cloud reported on a push or sync; null for any other outcome. */
val SyncService.Outcome.storage: StorageUse?
    get() = when (this) {
        is SyncService.Outcome.Pushed -> storage
        is SyncService.Outcome.Synced -> storage
        else -> null
    }
