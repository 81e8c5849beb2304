/*
 * Reads settings from the `<Meta>` and `<Root>` XML of an open database and relates them to the
 * model's group tree. recycleBinUuid turns the base64 `<RecycleBinUUID>` into a hex uuid and
 * checks it against the tree with findGroup. The deletion checks combine that uuid with the
 * source-level recycleBinEnabled to decide whether a delete skips the bin. The other getters
 * return defaults (null, "", 0) when the source or node is missing.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.util.toHex

/**
 * Recycle bin resolution and other lookups on the database's open source document.
 */

const val RECYCLE_BIN_DEFAULT_NAME = "Recycle Bin"

/**
 * The recycle bin group uuid (hex), or null when `<RecycleBinUUID>` is absent, empty, not valid
 * base64, all-zero, or names no group in the tree.
 */
fun KdbxDatabase.recycleBinUuid(): String? {
    val encoded =
        source?.document?.child("Meta")?.child("RecycleBinUUID")
            ?.text?.trim()?.ifEmpty { null } ?: return null
    // A string that decodeBase64OrNull rejects is treated as having no bin rather than as an
    // error.
    val bytes = decodeBase64OrNull(encoded) ?: return null
    // An all-zero UUID means no bin is set.
    if (bytes.all { it == 0.toByte() }) return null
    // Model group uuids are hex, so the decoded bytes are converted before comparing.
    val uuid = bytes.toHex()
    // A uuid that points to a group no longer in the tree yields null, so callers never see a
    // stale bin.
    return if (root.findGroup(uuid) != null) uuid else null
}

/**
 * Whether [group] is the recycle bin and still carries the default name "Recycle Bin".
 */
fun KdbxDatabase.isDefaultNamedRecycleBin(group: Group): Boolean =
    group.name == RECYCLE_BIN_DEFAULT_NAME && group.uuid == recycleBinUuid()

/**
 * Whether deleting the group [groupUuid] is permanent: always when the recycle bin is disabled,
 * otherwise only when the group is the bin itself or lies inside it. False without a source.
 */
fun KdbxDatabase.deletingGroupIsPermanent(groupUuid: String): Boolean {
    // Without a source there is no bin setting to consult, so deletes are reported as not
    // permanent.
    val src = source ?: return false
    if (!recycleBinEnabled(src)) return true
    // findGroup matches the bin itself too, so deleting the bin is permanent, as is deleting any
    // group nested inside it.
    return when (val binUuid = recycleBinUuid()) {
        // Without an identified bin the group is not deleted permanently.
        null -> false
        else -> root.findGroup(binUuid)?.findGroup(groupUuid) != null
    }
}

/**
 * Whether deleting the entry [entryUuid] is permanent: always when the recycle bin is disabled,
 * otherwise only when the entry already lives in the bin. False without a source.
 */
fun KdbxDatabase.deletingEntryIsPermanent(entryUuid: String): Boolean {
    val src = source ?: return false
    if (!recycleBinEnabled(src)) return true
    // A missing or stale bin uuid makes entry deletion non-permanent.
    val bin = recycleBinUuid()?.let { root.findGroup(it) } ?: return false
    // Membership is tested against every entry that allEntries returns for the bin group.
    return bin.allEntries().any { it.uuid == entryUuid }
}

/** Whether the recycle bin is enabled; true when there is no open source. */
fun KdbxDatabase.recycleBinEnabled(): Boolean = source?.let { recycleBinEnabled(it) } ?: true

/**
 * The root group's creation time (`<Root>/<Group>/<Times>/<CreationTime>`) in Unix seconds, or
 * null when unavailable.
 */
fun KdbxDatabase.createdUnix(): Long? {
    val creation =
        source?.document?.child("Root")?.child("Group")?.child("Times")
            ?.child("CreationTime")?.text
    // decodeKdbxTime yields seconds since year 1; shift them to the Unix epoch.
    return decodeKdbxTime(creation)?.let { it - SECONDS_YEAR1_TO_UNIX }
}

/** The `<DatabaseDescription>` meta value from the open source; "" when absent (or closed). */
fun KdbxDatabase.description(): String = source?.document?.child("Meta")?.child("DatabaseDescription")?.text ?: ""

/**
 * The `<MasterKeyChanged>` meta time as KDBX seconds (since year 1), or 0 when absent.
 */
fun KdbxDatabase.masterKeyChanged(): Long =
    decodeKdbxTime(source?.document?.child("Meta")?.child("MasterKeyChanged")?.text) ?: 0L

/**
 * The group with [uuid] anywhere under this group (including itself), or null. Used to resolve the
 * recycle bin group and to decide whether a deletion is permanent.
 */
fun Group.findGroup(uuid: String): Group? {
    // Depth-first search in child order. If uuids repeat, the first match found wins.
    if (this.uuid == uuid) return this
    for (group in groups) {
        group.findGroup(uuid)?.let { return it }
    }
    return null
}
