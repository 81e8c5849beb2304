/*
 * Stores a yes/no permission as a marker file, so the choice survives restarts without any
 * parsing.
 */
package com.obvitro.llaves.sync.store

import java.io.File

/**
 * Records whether the CLI may use sync: the choice is the presence of a marker file in the
 * config directory. ABSENT = not allowed, PRESENT = allowed.
 */
class SyncCliAccess(private val file: File = File(LlavesConfig.dir(), "sync-cli-allowed")) {

    /** True iff the marker file exists. */
    fun allowed(): Boolean = file.isFile

    /** Grants (writes the marker) or revokes (deletes it) the CLI's use of sync. */
    fun set(allowed: Boolean) {
        // The marker's content is never read back; only whether the file exists matters to
        // allowed().
        if (allowed) writePrivately(file) { it.write("yes\n".toByteArray()) } else file.delete()
    }
}
