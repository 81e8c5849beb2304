/*
 * Merges another KDBX XML tree into the local one, changing only the local tree and the local
 * source. The merge covers deletions, custom icons, Meta custom data, stamped Meta fields and the
 * group layout. Every conflict is decided by comparing decoded timestamps, and a missing or
 * unreadable time counts as 0. Group identity is the hex UUID, and pairedUuid treats the two root
 * groups as the same group. The group functions walk the tree with findGroupNode and
 * findGroupParentNode, and they move XmlNode objects between children lists rather than copying
 * them.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.util.toHex
import kotlin.math.max

/** Meta fields merged last-writer-wins, each with the stamp that orders it. */
val STAMPED_META = listOf(
    "DatabaseName" to "DatabaseNameChanged",
    "DatabaseDescription" to "DatabaseDescriptionChanged",
    "DefaultUserName" to "DefaultUserNameChanged",
)

/** Group UUID references in `Meta`, each ordered by a changed-stamp. */
private val STAMPED_GROUP_REFS = listOf(
    "RecycleBinUUID" to "RecycleBinChanged",
    "EntryTemplatesGroup" to "EntryTemplatesGroupChanged",
)

/** Group fields that follow the winning (newer) side wholesale. */
private val GROUP_MERGE_FIELDS = listOf(
    "Name", "Notes", "IconID", "CustomIconUUID",
    "DefaultAutoTypeSequence", "EnableAutoType", "EnableSearching",
)

/**
 * Maps a UUID from the other file into local terms: the other root's UUID
 * becomes the local root's, any other UUID is kept as it is.
 */
fun pairedUuid(uuid: String?, otherRoot: XmlNode, localRoot: XmlNode): String? =
    if (uuid != null && uuid == uuidHexOrNull(otherRoot)) uuidHexOrNull(localRoot) else uuid

/** Applies the tombstones of both files to the local tree and writes their union back. */
fun applyDeletions(
    localRootElement: XmlNode,
    otherRootElement: XmlNode,
    localGroupRoot: XmlNode,
    work: KdbxSource,
) {
    // LinkedHashMap keeps the local tombstones first, then the new ones from the other file, and
    // writeTombstones writes them back in that order.
    val tombstones = LinkedHashMap<String, Long>()
    collectTombstones(localRootElement, tombstones)
    collectTombstones(otherRootElement, tombstones)
    if (tombstones.isEmpty()) return

    // Entries go first because a group can only be removed once it is empty, and deleting entries
    // can empty it.
    for ((uuid, deletionTime) in tombstones) {
        removeEntryIfDeleted(localGroupRoot, uuid, deletionTime, work)
    }
    // A parent group only becomes empty after its child group is gone, and the map order is
    // arbitrary, so passes repeat until one removes nothing. With parent A listed before its empty
    // child B, pass one removes B, pass two removes A and pass three stops.
    var removedAny: Boolean
    do {
        removedAny = false
        for ((uuid, deletionTime) in tombstones) {
            if (removeGroupIfDeleted(localGroupRoot, uuid, deletionTime)) removedAny = true
        }
    } while (removedAny)

    // The union is written back, including tombstones whose object survived or was never found.
    writeTombstones(localRootElement, tombstones)
}

/**
 * A time of 0 means missing or unreadable, so any non-zero time beats it, and two real times keep
 * the later one. Existing 0 with new 500 gives 500; existing 700 with new 500 keeps 700.
 */
private fun collectTombstones(rootElement: XmlNode, into: MutableMap<String, Long>) {
    val deleted = rootElement.child("DeletedObjects") ?: return
    for (obj in deleted.childrenNamed("DeletedObject")) {
        // A DeletedObject without a readable UUID is skipped.
        val uuid = uuidHexOrNull(obj) ?: continue
        val time = decodeKdbxTime(obj.child("DeletionTime")?.text) ?: 0L
        val existing = into[uuid]
        into[uuid] = when {
            existing == null -> time
            existing == 0L -> time
            time == 0L -> existing
            else -> max(existing, time)
        }
    }
}

private fun removeEntryIfDeleted(
    group: XmlNode,
    uuid: String,
    deletionTime: Long,
    work: KdbxSource,
): Boolean {
    // Direct entries of this group are checked first, then subgroups depth-first.
    val entry = group.childrenNamed("Entry").firstOrNull { uuidHexOrNull(it) == uuid }
    if (entry != null) {
        // Deletion wins ties; only an edit made after the deletion survives.
        if (timeOf(entry, "LastModificationTime") <= deletionTime) {
            group.children.remove(entry)
            // The removed entry is also handed to work.dropProtectedPlaintext.
            dropProtectedPlaintext(work, entry)
        }
        // Returns true once the UUID is found, even if the entry was kept, so the search stops. An
        // entry deleted at 100 and modified at 150 stays.
        return true
    }
    for (sub in group.childrenNamed("Group")) {
        if (removeEntryIfDeleted(sub, uuid, deletionTime, work)) return true
    }
    return false
}

/**
 * Returns true only when a group was removed. A match that has to stay returns false, so the
 * callers above keep scanning their other branches.
 */
private fun removeGroupIfDeleted(parent: XmlNode, uuid: String, deletionTime: Long): Boolean {
    for (sub in parent.childrenNamed("Group")) {
        if (uuidHexOrNull(sub) == uuid) {
            // Only empty groups are removed.
            val empty = sub.childrenNamed("Entry").isEmpty() && sub.childrenNamed("Group").isEmpty()
            // Same tie rule as entries: a modification at or before the deletion time loses.
            if (empty && timeOf(sub, "LastModificationTime") <= deletionTime) {
                parent.children.remove(sub)
                return true
            }
            return false
        }
        if (removeGroupIfDeleted(sub, uuid, deletionTime)) return true
    }
    return false
}

private fun writeTombstones(rootElement: XmlNode, tombstones: Map<String, Long>) {
    // Every existing DeletedObjects element is replaced by one rebuilt element, which is appended
    // at the end of the root.
    rootElement.children.removeAll { it.name == "DeletedObjects" }
    if (tombstones.isEmpty()) return
    val deleted = leafNode("DeletedObjects")
    for ((uuid, time) in tombstones) {
        // Tombstone keys are hex, so they are converted back to base64 for the UUID element.
        deleted.children.add(
            XmlNode(
                "DeletedObject", HashMap(),
                mutableListOf(
                    leafNode("UUID", uuidBase64(uuid)),
                    leafNode("DeletionTime", encodeKdbxTime(time)),
                ),
                "",
            ),
        )
    }
    rootElement.children.add(deleted)
}

/** Icons union by UUID; same-UUID different-name resolves last-writer-wins. */
fun mergeCustomIcons(localSource: KdbxSource, otherSource: KdbxSource) {
    // Nothing happens when the other file has no icons or the local file has no Meta.
    val otherIcons =
        otherSource.document.child("Meta")?.child("CustomIcons")?.childrenNamed("Icon")
            ?: return
    if (otherIcons.isEmpty()) return
    val localMeta = localSource.document.child("Meta") ?: return
    val localIcons = localMeta.child("CustomIcons")
        ?: leafNode("CustomIcons").also { localMeta.children.add(it) }
    // Local icons are indexed by UUID. Registering each copied icon at the same time makes a UUID
    // that repeats in the other file merge into the first copy.
    val present = HashMap<String, XmlNode>()
    for (icon in localIcons.childrenNamed("Icon")) {
        uuidHexOrNull(icon)?.let { present[it] = icon }
    }
    for (icon in otherIcons) {
        val uuid = uuidHexOrNull(icon) ?: continue
        val local = present[uuid]
        if (local != null) {
            mergeIconName(local, icon)
        } else {
            val copy = cloneNode(icon, emptyMap(), HashMap())
            present[uuid] = copy
            localIcons.children.add(copy)
        }
    }
}

/**
 * An empty other name never overwrites, and an empty local name is always replaced. Otherwise the
 * newer time wins, and equal times fall back to the larger name so both sides reach the same
 * result. Both at time 0, local "A" and other "B", gives "B".
 */
private fun mergeIconName(local: XmlNode, other: XmlNode) {
    val otherName = other.child("Name")?.text ?: ""
    if (otherName.isEmpty()) return
    val localName = local.child("Name")?.text ?: ""
    val otherTime = decodeKdbxTime(other.child("LastModificationTime")?.text) ?: 0L
    val localTime = decodeKdbxTime(local.child("LastModificationTime")?.text) ?: 0L
    val otherNewer = otherTime > localTime ||
        (otherTime == localTime && otherName.compareTo(localName) > 0)
    if (localName.isEmpty() || otherNewer) {
        setChildText(local, "Name", otherName)
        // The stamp is copied only when the other icon has one, so otherwise the local stamp
        // stays.
        other.child("LastModificationTime")?.text
            ?.let { setChildText(local, "LastModificationTime", it) }
    }
}

/** `Meta/CustomData` items union by key, last-writer-wins on the timestamp. */
fun mergeMetaCustomData(localSource: KdbxSource, otherSource: KdbxSource) {
    val otherItems =
        otherSource.document.child("Meta")?.child("CustomData")?.childrenNamed("Item") ?: return
    if (otherItems.isEmpty()) return
    val localMeta = localSource.document.child("Meta") ?: return
    val localContainer = localMeta.child("CustomData")
        ?: leafNode("CustomData").also { localMeta.children.add(it) }

    for (otherItem in otherItems) {
        val key = otherItem.child("Key")?.text ?: continue
        // Items are matched by exact Key text with a linear scan per incoming item.
        val localItem = localContainer.childrenNamed("Item").firstOrNull { it.child("Key")?.text == key }
        if (localItem == null) {
            localContainer.children.add(cloneNode(otherItem, emptyMap(), HashMap()))
        } else {
            val otherTime = decodeKdbxTime(otherItem.child("LastModificationTime")?.text) ?: 0L
            val localTime = decodeKdbxTime(localItem.child("LastModificationTime")?.text) ?: 0L
            // Ties keep the local item. A replaced item moves to the end of the container.
            if (otherTime > localTime) {
                localContainer.children.remove(localItem)
                localContainer.children.add(cloneNode(otherItem, emptyMap(), HashMap()))
            }
        }
    }
}

/** Adopts the other side's stamped Meta fields, master-key stamp and group references when they are newer. */
fun mergeMeta(work: KdbxSource, otherSource: KdbxSource, localRoot: XmlNode) {
    val localMeta = work.document.child("Meta") ?: return
    val otherMeta = otherSource.document.child("Meta") ?: return

    // A field is adopted only when the other file has it and its stamp is strictly newer.
    for ((field, stamp) in STAMPED_META) {
        if (otherMeta.child(field) != null &&
            mergeMetaOtherIsNewer(otherMeta, localMeta, stamp)
        ) {
            mergeMetaAdopt(localMeta, otherMeta, field, stamp)
        }
    }

    if (mergeMetaOtherIsNewer(otherMeta, localMeta, "MasterKeyChanged")) {
        val node = localMeta.child("MasterKeyChanged")
            ?: leafNode("MasterKeyChanged").also { localMeta.children.add(it) }
        // The `!!` holds because a newer result requires the other stamp to have been read and
        // decoded.
        node.text = otherMeta.child("MasterKeyChanged")!!.text
    }

    for ((field, stamp) in STAMPED_GROUP_REFS) {
        val raw = otherMeta.child(field)?.text ?: continue
        // Text that is not valid base64 skips the reference.
        val bytes = decodeBase64OrNull(raw.trim()) ?: continue
        // The zero UUID is the explicit "none" no matter which side wrote it.
        val usable = bytes.all { it == 0.toByte() } || findGroupNode(localRoot, bytes.toHex()) != null
        if (usable && mergeMetaOtherIsNewer(otherMeta, localMeta, stamp)) {
            mergeMetaAdopt(localMeta, otherMeta, field, stamp)
        }
    }
}

private fun mergeMetaOtherIsNewer(otherMeta: XmlNode, localMeta: XmlNode, stamp: String): Boolean {
    // A missing or unreadable other stamp never wins. A missing local stamp counts as 0.
    val otherTime = decodeKdbxTime(otherMeta.child(stamp)?.text) ?: return false
    val localTime = decodeKdbxTime(localMeta.child(stamp)?.text) ?: 0L
    return otherTime > localTime
}

private fun mergeMetaAdopt(localMeta: XmlNode, otherMeta: XmlNode, field: String, stamp: String) {
    // Missing field and stamp nodes are created and appended at the end of Meta.
    val node = localMeta.child(field) ?: leafNode(field).also { localMeta.children.add(it) }
    node.text = otherMeta.child(field)?.text ?: ""
    val stampNode = localMeta.child(stamp) ?: leafNode(stamp).also { localMeta.children.add(it) }
    stampNode.text = otherMeta.child(stamp)!!.text
}

/**
 * Adds every other-file group the local tree lacks as an empty shell under its
 * matching local parent (or the local root), and reconciles the groups both
 * trees share.
 */
fun reconcileGroups(localRoot: XmlNode, otherRoot: XmlNode) {
    // removeLast makes this a depth-first stack. Children are pushed only after their parent is
    // handled, so a new parent's shell exists before its children look it up.
    val pending = ArrayDeque<Pair<XmlNode, XmlNode>>() // group, its other-file parent
    otherRoot.childrenNamed("Group").forEach { pending.addLast(it to otherRoot) }
    while (pending.isNotEmpty()) {
        val (otherGroup, otherParent) = pending.removeLast()
        val uuid = uuidHexOrNull(otherGroup)
        if (uuid != null) {
            val localGroup = findGroupNode(localRoot, uuid)
            if (localGroup == null) {
                val parentUuid =
                    pairedUuid(uuidHexOrNull(otherParent), otherRoot, localRoot)
                // A parent that is the root, or that cannot be found locally, falls back to the
                // local root.
                val localParent = parentUuid
                    ?.takeIf { it != uuidHexOrNull(localRoot) }
                    ?.let { findGroupNode(localRoot, it) } ?: localRoot
                localParent.children.add(groupShell(otherGroup))
            } else {
                reconcileMatchedGroup(localRoot, otherRoot, localGroup, otherGroup, otherParent)
            }
        }
        otherGroup.childrenNamed("Group").forEach { pending.addLast(it to otherGroup) }
    }
}

private fun reconcileMatchedGroup(
    localRoot: XmlNode,
    otherRoot: XmlNode,
    localGroup: XmlNode,
    otherGroup: XmlNode,
    otherParent: XmlNode,
) {
    // A newer metadata edit on the other side replaces the local group fields.
    if (timeOf(otherGroup, "LastModificationTime") > timeOf(localGroup, "LastModificationTime")) {
        GROUP_MERGE_FIELDS.forEach { field -> copyLeaf(otherGroup, localGroup, field) }
        setTimesLeaf(localGroup, "LastModificationTime", timeOf(otherGroup, "LastModificationTime"))
    }

    val uuid = uuidHexOrNull(localGroup) ?: return
    val otherParentUuid =
        pairedUuid(uuidHexOrNull(otherParent), otherRoot, localRoot) ?: return
    // Stops when the group's local parent cannot be found.
    val localParent = findGroupParentNode(localRoot, uuid) ?: return
    val otherMovedLater =
        timeOf(otherGroup, "LocationChanged") > timeOf(localGroup, "LocationChanged")
    // Same parent on both sides: only the newer move time is taken over.
    if (otherMovedLater && otherParentUuid == uuidHexOrNull(localParent)) {
        setTimesLeaf(localGroup, "LocationChanged", timeOf(otherGroup, "LocationChanged"))
    }
    // Nothing moves when both sides agree on the parent or when the local move is as recent or
    // newer.
    if (otherParentUuid == uuidHexOrNull(localParent) || !otherMovedLater) return

    val target = (if (otherParentUuid == uuidHexOrNull(localRoot)) {
        localRoot
    } else {
        findGroupNode(localRoot, otherParentUuid)
    }) ?: return
    if (target === localGroup) return // never move a group into itself
    val sharedTime = timeOf(otherGroup, "LocationChanged")

    // Moving the group under one of its own descendants would close a cycle.
    val closesCycle = findGroupNode(localGroup, uuidHexOrNull(target) ?: "") != null
    // When breakCycle reports that the move must wait, the group stays where it is.
    if (closesCycle &&
        !breakCycle(localRoot, otherRoot, localGroup, localParent, target, sharedTime)
    ) return

    // The group keeps its subtree and takes the other file's move time.
    localParent.children.remove(localGroup)
    target.children.add(localGroup)
    setTimesLeaf(localGroup, "LocationChanged", sharedTime)
}

/**
 * Breaks the cycle that moving `group` under its descendant `target` would
 * close. Newer other-file places along the path are adopted first; then the
 * link with the oldest LocationChanged (preferring links the other file placed
 * later) is detached and placed as the other file has it, or under
 * `groupParent`. Returns false when the move has to wait.
 */
private fun breakCycle(
    localRoot: XmlNode,
    otherRoot: XmlNode,
    group: XmlNode,
    groupParent: XmlNode,
    target: XmlNode,
    moveTime: Long,
): Boolean {
    // Adopting newer other-file places may lift target out from under group, which removes the
    // cycle before anything is forced.
    linksBetween(group, target)?.forEach { adoptNewerPlace(localRoot, otherRoot, it) }
    val links = linksBetween(group, target)
        ?: return true // target no longer under group: no cycle left to break
    // A link is stale when the other file placed it later; ties keep the link.
    val stale = links.filter { link ->
        findGroupNode(otherRoot, uuidHexOrNull(link)!!)?.let {
            timeOf(it, "LocationChanged") > timeOf(link, "LocationChanged")
        } ?: false
    }
    // Example: links T (local 50, other 80) and M (local 30, other 20) make only T stale, so T is
    // detached. With no stale link and oldest time 30, a move time of 40 detaches it, while 30 or
    // less makes the move wait.
    val oldest = (stale.ifEmpty { links }).minBy { timeOf(it, "LocationChanged") }
    if (stale.isEmpty() && timeOf(oldest, "LocationChanged") >= moveTime) {
        return false
    }
    // The `!!` holds because oldest lies on the path inside group's subtree.
    val oldestParent = findGroupParentNode(group, uuidHexOrNull(oldest)!!)!!
    oldestParent.children.remove(oldest)
    // Passing group as avoid keeps the detached link out of the subtree that is about to move,
    // which would close the cycle again.
    if (!placeAsOther(localRoot, otherRoot, oldest, group)) {
        // No other-file home: keep it attached beside the moved group, dated
        // just before its creation.
        groupParent.children.add(oldest)
        // The time lies below CreationTime, so any other-file LocationChanged at or after creation
        // compares as newer later on.
        setTimesLeaf(oldest, "LocationChanged", timeOf(oldest, "CreationTime") - 1)
    }
    return true
}

/** The parent chain target → group, inclusive of target; null if it isn't under group. */
private fun linksBetween(group: XmlNode, target: XmlNode): List<XmlNode>? {
    // Climbs from target using parents inside group's subtree. For group → A → B with B as target,
    // the result is [B, A].
    val links = mutableListOf<XmlNode>()
    var at: XmlNode = target
    while (at !== group) {
        links.add(at)
        at = findGroupParentNode(group, uuidHexOrNull(at) ?: return null) ?: return null
    }
    return links
}

/**
 * Moves `link` to the place the other file gives it when the other file's
 * LocationChanged is newer; keeps it where it was when no home can be found.
 */
private fun adoptNewerPlace(localRoot: XmlNode, otherRoot: XmlNode, link: XmlNode) {
    val uuid = uuidHexOrNull(link) ?: return
    val otherCopy = findGroupNode(otherRoot, uuid) ?: return
    if (timeOf(otherCopy, "LocationChanged") <= timeOf(link, "LocationChanged")) return
    val parent = findGroupParentNode(localRoot, uuid) ?: return
    val otherParent = findGroupParentNode(otherRoot, uuid) ?: return
    // pairedUuid maps the other root, so a group sitting under either root counts as the same
    // place.
    if (pairedUuid(uuidHexOrNull(otherParent), otherRoot, localRoot) == uuidHexOrNull(parent)) return // same place: not a move
    parent.children.remove(link)
    // With no valid home, the link is reattached under its old parent at the end of its children
    // and keeps its old time.
    if (!placeAsOther(localRoot, otherRoot, link, null)) {
        parent.children.add(link)
    }
}

/**
 * Attaches `node` under the local counterpart of its other-file parent and
 * takes the other file's LocationChanged. Fails when that home is missing or
 * lies inside `node` or inside `avoid`.
 */
private fun placeAsOther(
    localRoot: XmlNode,
    otherRoot: XmlNode,
    node: XmlNode,
    avoid: XmlNode?,
): Boolean {
    val uuid = uuidHexOrNull(node) ?: return false
    val otherCopy = findGroupNode(otherRoot, uuid) ?: return false
    val otherParent = findGroupParentNode(otherRoot, uuid) ?: return false
    val homeUuid = pairedUuid(uuidHexOrNull(otherParent), otherRoot, localRoot) ?: return false
    val home = if (homeUuid == uuidHexOrNull(localRoot)) {
        localRoot
    } else {
        findGroupNode(localRoot, homeUuid) ?: return false
    }
    // Placing a node inside itself, or inside avoid, would create a cycle.
    if (findGroupNode(node, homeUuid) != null || avoid?.let { findGroupNode(it, homeUuid) } != null) {
        return false // the home must not be inside the node being placed nor inside avoid
    }
    home.children.add(node)
    setTimesLeaf(node, "LocationChanged", timeOf(otherCopy, "LocationChanged"))
    return true
}

private fun copyLeaf(from: XmlNode, to: XmlNode, name: String) {
    val value = from.child(name)?.text
    if (value == null) {
        // A field absent on the source side is removed from the target rather than left stale.
        to.children.removeAll { it.name == name }
    } else {
        (to.child(name) ?: leafNode(name).also { to.children.add(it) }).text = value
    }
}

private fun setTimesLeaf(node: XmlNode, name: String, yearOneSeconds: Long) {
    // Missing Times and leaf elements are created, so the time is always written.
    val times = node.child("Times") ?: leafNode("Times").also { node.children.add(it) }
    val leaf = times.child(name) ?: leafNode(name).also { times.children.add(it) }
    leaf.text = encodeKdbxTime(yearOneSeconds)
}
