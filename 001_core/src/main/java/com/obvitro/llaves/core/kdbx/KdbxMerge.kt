/*
 * Merges two parsed copies of a vault at the XML level and rebuilds the model from the result.
 * merge checks both sources, deep-copies the local one, runs the icon, meta, group and entry
 * steps, and optionally applies deletions. The entry step indexes the local tree, then walks the
 * other tree. Missing entries are cloned in with copyAcross; matched ones may be moved and are
 * reconciled by mergeEntryContent, which unions history by timestamp and installs it through
 * setHistory. All steps mutate one working KdbxSource, whose node-keyed plaintext map and binary
 * pool must stay consistent with its tree.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * Merges [other], another copy of the same vault, into [local]. Groups and entries are
 * matched by UUID and the side with the newer `LastModificationTime` wins; entry histories
 * are unioned by timestamp. In [MergeMode.Synchronize] the other copy's deletions are
 * applied as well.
 *
 * Operates on [KdbxSource]/[XmlNode] and rebuilds the model with [KdbxXml.buildModel].
 *
 * @return the merged model plus counts of added/updated entries; if either input lacks a
 *   source or a root group, returns `local` unchanged with zero counts.
 */
fun Kdbx.merge(local: KdbxDatabase, other: KdbxDatabase, mode: MergeMode = MergeMode.KeepNewer): MergeResult {
    // Every early exit returns the caller's unchanged model with zero counts, so a caller cannot
    // tell a rejected merge from one that found nothing to add.
    val localSource = local.source ?: return MergeResult(local, 0, 0)
    val otherSource = other.source ?: return MergeResult(local, 0, 0)

    // The other tree is only read, never copied as a whole, so its Root and Group elements are
    // taken directly from the caller's document.
    val otherRootEl = otherSource.document.child("Root") ?: return MergeResult(local, 0, 0)
    val otherRoot = otherRootEl.child("Group") ?: return MergeResult(local, 0, 0)
    // A structurally-broken local tree can't be merged either; reject before deep-copying.
    if (localSource.document.child("Root")?.child("Group") == null) return MergeResult(local, 0, 0)

    // Mutate a deep copy so the caller's models are never touched.
    val work = localSource.deepCopy()
    // The check above found Root/Group in the local document, and deepCopy clones that tree, so
    // these lookups find the same path in the copy.
    val workRootEl = work.document.child("Root")!!
    val localRoot = workRootEl.child("Group")!!

    val counts = MergeCounts()

    // 0. Import custom icons missing locally.
    mergeCustomIcons(work, otherSource)

    // 0b. Union Meta-level custom data.
    mergeMetaCustomData(work, otherSource)

    // 1. Reconcile the group tree.
    reconcileGroups(localRoot, otherRoot)

    // 2. Union entries from the other copy; newer side wins.
    mergeEntries(localRoot, otherRoot, work, otherSource, counts)

    // 3. Merge the Meta settings.
    mergeMeta(work, otherSource, localRoot)

    // 4. Synchronize also applies the other copy's deletions.
    if (mode == MergeMode.Synchronize) applyDeletions(workRootEl, otherRootEl, localRoot, work)

    // Rebuild the model and report whether the merge changed anything.
    val parsed = KdbxXml.buildModel(work)
    // The comparison is order-sensitive on children and positional on binaries. Any copied entry
    // that references a binary appends to the pool, so it always reports a change.
    val changed = !sameContent(work, localSource)
    return MergeResult(
        local.copy(name = parsed.name, root = parsed.root, source = work),
        counts.added, counts.updated, changed,
    )
}

/**
 * Content equality of two [KdbxSource]s: the binary pools plus the document trees
 * (names, text, attributes and the resolved protected plaintext).
 */
fun sameContent(a: KdbxSource, b: KdbxSource): Boolean =
    a.binaries.size == b.binaries.size &&
        a.binaries.indices.all { a.binaries[it].contentEquals(b.binaries[it]) } &&
        sameNode(a.document, a.protectedPlaintext, b.document, b.protectedPlaintext)

/** Deep equality on names, text, attributes and the resolved protected plaintext. */
private fun sameNode(
    a: XmlNode, aPlain: Map<XmlNode, String>,
    b: XmlNode, bPlain: Map<XmlNode, String>,
): Boolean =
    a.name == b.name && a.text == b.text && a.attributes == b.attributes &&
        aPlain[a] == bPlain[b] &&
        a.children.size == b.children.size &&
        a.children.indices.all { sameNode(a.children[it], aPlain, b.children[it], bPlain) }

/**
 * [merge] as a [MergeOutcome]: [KdbxParseException], [IllegalArgumentException],
 * [IllegalStateException] and [StackOverflowError] map to [MergeOutcome.Failure].
 */
fun Kdbx.tryMerge(local: KdbxDatabase, other: KdbxDatabase, mode: MergeMode = MergeMode.KeepNewer): MergeOutcome =
    try {
        // The catch order matters: a KdbxParseException keeps its own error, while other argument
        // or state failures become Malformed.
        MergeOutcome.Success(merge(local, other, mode))
    } catch (e: KdbxParseException) {
        MergeOutcome.Failure(e.error)
    } catch (e: IllegalArgumentException) {
        MergeOutcome.Failure(KdbxError.Malformed(e.message ?: "malformed vault"))
    } catch (e: IllegalStateException) {
        MergeOutcome.Failure(KdbxError.Malformed(e.message ?: "malformed vault"))
    } catch (_: StackOverflowError) {
        // Deep nesting can overflow the recursive walks in sameNode, indexEntries and cloneNode,
        // and that overflow surfaces here.
        MergeOutcome.Failure(KdbxError.Malformed("XML nested too deeply"))
    }

/** Deep-copies the [KdbxSource] (document, protected plaintext and binary pool) so the
 *  merge mutates a private working document. */
fun KdbxSource.deepCopy(): KdbxSource {
    // The plaintext map is keyed by node identity, so it must be rebuilt against the cloned nodes.
    // Keys pointing at the original nodes would never match lookups made on the copy.
    val newPlain = HashMap<XmlNode, String>()
    val newDoc = cloneNode(document, protectedPlaintext, newPlain)
    // The binary list is new, so appends made during the merge do not reach the caller's list.
    return KdbxSource(newDoc, newPlain, ArrayList(binaries), publicCustomData)
}

// --- Entries: union by UUID, newer side wins ----------------------------------------

private fun mergeEntries(
    localRoot: XmlNode,
    otherRoot: XmlNode,
    work: KdbxSource,
    otherSource: KdbxSource,
    counts: MergeCounts,
) {
    // Index the local tree once for UUID lookups.
    val localIndex = HashMap<String, EntryLocation>()
    // The index is built once, before any entry is added or moved, and is not updated afterwards.
    indexEntries(localRoot, localIndex)

    // Because forEachEntry is inline, return@forEachEntry ends only the current visit and acts
    // like continue.
    forEachEntry(otherRoot) { otherEntryEl, groupUuid ->
        // An entry without a UUID can't be matched → skip.
        val uuid = uuidHexOrNull(otherEntryEl) ?: return@forEachEntry
        // Pair the containing group by UUID across trees (see pairedUuid).
        val targetGroupUuid = pairedUuid(groupUuid, otherRoot, localRoot)

        val existing = localIndex[uuid]
        if (existing == null) {
            // A new entry goes into the paired local group, or into the local root when the other
            // entry's group has no UUID.
            val dest = ensureGroup(localRoot, targetGroupUuid, otherRoot)
            dest.children.add(copyAcross(otherEntryEl, otherSource, work))
            // The added count counts entries only; groups created by ensureGroup are not counted.
            counts.added = counts.added + 1
            return@forEachEntry
        }

        val localEntryEl = existing.node
        var localParent = existing.parent
        // Move only when the other copy's location was changed more recently.
        if (targetGroupUuid != null && targetGroupUuid != uuidHexOrNull(localParent) &&
            timeOf(otherEntryEl, "LocationChanged") > timeOf(localEntryEl, "LocationChanged")
        ) {
            val target = ensureGroup(localRoot, targetGroupUuid, otherRoot)
            // ensureGroup can hand back the current parent. Removing and re-adding would then only
            // push the entry to the end of the list.
            if (target !== localParent) {
                localParent.children.remove(localEntryEl)
                target.children.add(localEntryEl)
                localParent = target
            }
        }
        // Reconciliation runs against the possibly new parent, because mergeEntryContent swaps the
        // node inside that parent's child list.
        if (mergeEntryContent(localParent, localEntryEl, otherEntryEl, otherSource, work)) {
            counts.updated = counts.updated + 1
        }
    }
}

/** Builds UUID → (entry, parentGroup) over the whole tree in one pass; a later entry with
 *  the same UUID replaces an earlier one. */
private fun indexEntries(group: XmlNode, into: MutableMap<String, EntryLocation>) {
    for (entry in group.childrenNamed("Entry")) {
        uuidHexOrNull(entry)?.let { into[it] = EntryLocation(entry, group) }
    }
    for (child in group.childrenNamed("Group")) indexEntries(child, into)
}

/**
 * Visits every `<Entry>` under [root] together with its containing group's UUID, using an
 * explicit stack instead of recursion. A group's entries are visited before its subgroups
 * are pushed.
 */
private inline fun forEachEntry(root: XmlNode, visit: (entry: XmlNode, groupUuid: String?) -> Unit) {
    // Groups are popped from the end, so subgroups are visited in reverse of their listed order.
    // Entries added from them are appended in that same order.
    val stack = ArrayDeque<XmlNode>()
    stack.addLast(root)
    while (stack.isNotEmpty()) {
        val group = stack.removeLast()
        val groupUuid = uuidHexOrNull(group)
        for (entry in group.childrenNamed("Entry")) visit(entry, groupUuid)
        for (sub in group.childrenNamed("Group")) stack.addLast(sub)
    }
}

/** Finds the local group with [uuid], creating it under the local root if absent. A null
 *  uuid, or the root's own uuid, yields the local root. */
private fun ensureGroup(localRoot: XmlNode, uuid: String?, otherRoot: XmlNode): XmlNode {
    // An other-side entry whose group UUID equals the local root's UUID lands in the root, never
    // in a created duplicate.
    if (uuid == null || uuid == uuidHexOrNull(localRoot)) return localRoot
    findGroupNode(localRoot, uuid)?.let { return it }

    // Prefer the other tree's group shell (its metadata without entries/subgroups); fall back
    // to a minimal generic group when the other tree doesn't contain it.
    val created = findGroupNode(otherRoot, uuid)?.let { groupShell(it) } ?: XmlNode(
        "Group", HashMap(), mutableListOf(
            leafNode("UUID", uuidBase64(uuid)), leafNode("Name", "Merged"),
            leafNode("IconID", GROUP_DEFAULT_ICON.toString()), timesNode(),
        ),
        "",
    )
    // Created groups are always attached directly under the local root, not under the parent they
    // have in the other tree.
    localRoot.children.add(created)
    return created
}

/** The other group's metadata: a clone minus its Entry/Group children. */
fun groupShell(otherGroup: XmlNode): XmlNode {
    // The empty plaintext source means no protected values from the other group are re-homed into
    // the shell.
    val shell = cloneNode(otherGroup, emptyMap(), HashMap())
    shell.children.removeAll { it.name == "Entry" || it.name == "Group" }
    return shell
}

// --- Cross-source copy: clone a remote node into the local working doc, pooling binaries.

/**
 * Clones [node] from [from] into the working tree of [into], appending every binary it
 * references to `into`'s pool (an out-of-range reference gets a single zero byte) and
 * re-homing Protected String plaintext.
 */
private fun copyAcross(node: XmlNode, from: KdbxSource, into: KdbxSource): XmlNode =
    cloneNode(node, from.protectedPlaintext, into.protectedPlaintext) { oldRef ->
        into.binaries.add(from.binaries.getOrElse(oldRef) { byteArrayOf(0) })
        // The new reference is the pool's last index. For example, a pool of size 3 receives the
        // binary at index 3.
        into.binaries.size - 1
    }

/** [copyAcross] minus the node's direct `<History>` children. */
private fun copyAcrossWithoutHistory(node: XmlNode, from: KdbxSource, into: KdbxSource): XmlNode {
    // Name, attributes and text are copied as they stand, but children are rebuilt, so only direct
    // History elements are dropped. Nested ones would be carried across.
    val n = XmlNode(node.name, HashMap(node.attributes), ArrayList(), node.text)
    for (child in node.children) {
        if (child.name != "History") n.children.add(copyAcross(child, from, into))
    }
    return n
}

// --- Entry content: prefer the newer, union the history ----------------------------

/**
 * Reconciles the other copy of an entry against the local one (which is replaced in place
 * in [parent] when the other side is newer). The newer side wins the current state; the
 * loser's current state is kept as a history version unless one with that timestamp is
 * already present, and the resulting history is the timestamp-sorted union of both sides.
 *
 * @return true when the other side's state replaced the local one.
 */
private fun mergeEntryContent(
    parent: XmlNode,
    localNode: XmlNode,
    otherNode: XmlNode,
    otherSource: KdbxSource,
    work: KdbxSource,
): Boolean {
    val localMod = timeOf(localNode, "LastModificationTime")
    val otherMod = timeOf(otherNode, "LastModificationTime")

    val localHistory = localNode.child("History")?.childrenNamed("Entry") ?: emptyList()

    // Start from the local history, then union in any remote versions not already present
    // (timestamp-keyed). On equal timestamps the LOCAL version is kept.
    val byTime = LinkedHashMap<Long, XmlNode>()
    // putIfAbsent keeps the first of several local versions that share a timestamp.
    localHistory.forEach { byTime.putIfAbsent(timeOf(it, "LastModificationTime"), it) }
    otherNode.child("History")?.childrenNamed("Entry")?.forEach { hist ->
        val t = timeOf(hist, "LastModificationTime")
        // Remote versions are copied without their own History, so history versions never nest.
        if (!byTime.containsKey(t)) byTime[t] = copyAcrossWithoutHistory(hist, otherSource, work)
    }

    // The comparison is strict, so equal modification times keep the local state. For example, 500
    // against 500 is not a remote win.
    val remoteWins = otherMod > localMod
    val resultNode: XmlNode = if (remoteWins) {
        // The loser is the local current state (without its history): keep it as a history
        // version, then swap the newer remote state into the tree.
        val displaced = XmlNode(
            localNode.name, HashMap(localNode.attributes),
            localNode.children.filter { it.name != "History" }.toMutableList(), localNode.text,
        )
        // Example: local modified at 500 and the remote history already holds a 500 version. The
        // displaced local state is then dropped instead of kept.
        if (!byTime.containsKey(localMod)) {
            byTime[localMod] = displaced
        } else {
            // A version with this timestamp already exists: drop the displaced state and
            // release its protected plaintext.
            dropProtectedPlaintext(work, displaced)
        }
        // The remote state is cloned without its History. setHistory below installs the unioned
        // history onto this node.
        copyAcrossWithoutHistory(otherNode, otherSource, work).also { swapped ->
            val idx = parent.children.indexOf(localNode)
            // When the local node is not found in the parent, the tree is left unchanged, but the
            // swapped node is still returned and given history.
            if (idx >= 0) parent.children[idx] = swapped
        }
    } else {
        // Local is newer or equal: keep its state; an older remote state becomes a history
        // version if its timestamp isn't present yet.
        if (otherMod < localMod && !byTime.containsKey(otherMod)) {
            // When both sides have equal modification times, the remote current state is discarded
            // and is not kept as history.
            byTime[otherMod] = copyAcrossWithoutHistory(otherNode, otherSource, work)
        }
        localNode
    }

    // Keep the newer LocationChanged stamp regardless of which side won the content.
    keepNewerLocationTime(resultNode, localNode, otherNode)

    // Install the unioned history sorted ascending by timestamp, trimmed to the limits.
    val kept = setHistory(resultNode, byTime, work)
    // Release the protected plaintext of every old local version not carried into the result.
    localHistory.filter { old -> kept.none { it === old } }.forEach { dropProtectedPlaintext(work, it) }
    // A merge that only adds remote history versions to the local entry is not counted as an
    // update.
    return remoteWins
}

/** Sets the result's `Times/LocationChanged` to the newer of the two sides' stamps. */
private fun keepNewerLocationTime(resultNode: XmlNode, localNode: XmlNode, otherNode: XmlNode) {
    val newer = maxOf(timeOf(localNode, "LocationChanged"), timeOf(otherNode, "LocationChanged"))
    val resultTimes = resultNode.child("Times") ?: return
    // When neither side has a positive stamp, nothing is written, so the stamp is never set to
    // zero.
    if (newer > 0 && timeOf(resultNode, "LocationChanged") != newer) {
        setChildText(resultTimes, "LocationChanged", encodeKdbxTime(newer))
    }
}

/**
 * Rewrites [entryNode]'s `<History>` to [versions] (timestamp → version element), sorted
 * ascending, and trims it to the history limits. With no versions any existing `<History>`
 * is removed.
 *
 * @return the history entries that were kept.
 */
private fun setHistory(entryNode: XmlNode, versions: Map<Long, XmlNode>, source: KdbxSource): List<XmlNode> {
    // No versions and no existing History → leave the entry untouched (don't add an empty one).
    if (versions.isEmpty() && entryNode.child("History")?.children.isNullOrEmpty()) return emptyList()
    // Every History child is removed, including duplicates, before a single rebuilt one is added.
    entryNode.children.removeAll { it.name == "History" }
    if (versions.isEmpty()) return emptyList()
    // Sorting by the timestamp key ignores insertion order, so local and remote versions
    // interleave chronologically.
    val history = XmlNode(
        "History", HashMap(),
        versions.entries.sortedBy { it.key }.map { it.value }.toMutableList(), "",
    )
    entryNode.children.add(history)
    // Enforce the history limits now, at merge time.
    HistoryEdits.trimHistory(source, entryNode, history)
    // The kept list is read after trimming, so versions removed by trimHistory are not reported.
    // Their local originals are then released by the caller.
    return history.childrenNamed("Entry")
}
