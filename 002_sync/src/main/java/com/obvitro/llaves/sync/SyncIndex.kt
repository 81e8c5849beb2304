/*
 * Classifies each server vault against this device's linked ids and last-synced versions, one
 * Change each. Server vaults come first, in server order; linked ids missing from the server
 * follow as Removed, sorted by id.
 */
package com.obvitro.llaves.sync

object SyncIndex {

    /**
     * Classify every server vault against this device's linked set, keyed by vault id.
     */
    fun diff(server: List<SyncClient.VaultMeta>, linked: Map<String, Int>): List<Change> {
        val serverIds = server.mapTo(HashSet()) { it.id }

        val fromServer = server.map { remote ->
            val known = linked[remote.id]
            when {
                known == null -> Change.New(remote.id, remote.version, remote.labelEnc)
                // Only a server version strictly above the linked one counts as Changed: linked 3
                // and server 5 gives Changed(id, 3, 5), while an equal or lower server version
                // falls through to UpToDate.
                remote.version > known -> Change.Changed(remote.id, known, remote.version)
                else -> Change.UpToDate(remote.id, remote.version)
            }
        }

        // Linked but no longer on the server.
        val gone = linked.keys.filter { it !in serverIds }.sorted().map { Change.Removed(it) }

        return fromServer + gone
    }

    sealed interface Change {
        val id: String

        data class New(override val id: String, val serverVersion: Int, val labelEnc: ByteArray) : Change
        data class Changed(override val id: String, val localVersion: Int, val serverVersion: Int) : Change
        data class UpToDate(override val id: String, val version: Int) : Change
        data class Removed(override val id: String) : Change
    }
}
