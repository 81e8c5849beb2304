package com.obvitro.llaves.sync

/** Vault file I/O. */
interface VaultIo {
    /** Current on-disk vault bytes, or null if the vault file does not exist yet. */
    fun read(): ByteArray?

    /** Write new vault bytes, replacing the old file. */
    fun write(bytes: ByteArray)
}
