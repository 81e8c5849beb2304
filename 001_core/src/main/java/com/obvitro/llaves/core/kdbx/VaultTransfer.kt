/*
 * Copies chosen entries, or one whole group subtree, from a source database into a group of a
 * target database, and returns the rebuilt target with the new uuids. Both public calls first
 * produce a source whose chosen entries hold resolved reference values, then look up the original
 * XML nodes in it. copyNodes then clones those nodes into a copy of the target's source: binaries
 * are re-pooled and custom icon ids are gathered, the icons are copied, and the database is
 * rebuilt from that copy. A missing source, group or target group returns the target unchanged
 * with an empty list.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.util.toHex

/**
 * Copies entries and groups from one open database into another.
 *
 * Each copied node is a fresh deep clone that gets new UUIDs and reset
 * timestamps. Copies are added to the chosen target group.
 *
 *  - Binary attachments are re-pooled into the target database (deduplicated
 *    by content against the target's binary pool).
 *  - Custom icons referenced by copied nodes are carried into the target's
 *    `<CustomIcons>` pool when the target does not already hold that uuid.
 *  - Field references in the copied entries are resolved into literal values
 *    first, since the referenced source UUIDs won't resolve in the target.
 */
object VaultTransfer {

    /**
     * Copy [entryUuids] into [into] at [targetGroupUuid].
     * @return the updated target plus the new entry uuids (in the order of
     *   [entryUuids], skipping duplicates and entries that were not found).
     */
    fun copyEntries(
        from: KdbxDatabase,
        entryUuids: List<String>,
        into: KdbxDatabase,
        targetGroupUuid: String,
    ): VaultTransferResult {
        // Field references embed the referenced entry's uuid, which will not
        // resolve once copied into another database — so the selected entries
        // get their references resolved against the whole source first.
        val prepared = withReferencesInlined(from, entryUuids.toSet())

        // Without a parsed source there are no XML nodes to clone, so the target comes back as it
        // was.
        val fromSource = prepared.source ?: return VaultTransferResult(into, emptyList())
        val fromRoot = rootGroupNode(fromSource) ?: return VaultTransferResult(into, emptyList())
        // distinct drops repeated uuids and mapNotNull skips unknown ones, so ["a", "a", "x"] with
        // no entry "x" yields one original.
        val originals = entryUuids.distinct().mapNotNull { findEntryNode(fromRoot, it) }
        return copyNodes(fromSource, originals, into, targetGroupUuid)
    }

    /**
     * Copy a whole group — its entries and sub-groups, with the group itself
     * carried as a new group inside [targetGroupUuid].
     */
    fun copyGroup(
        from: KdbxDatabase,
        groupUuid: String,
        into: KdbxDatabase,
        targetGroupUuid: String,
    ): VaultTransferResult {
        if (!canTransferGroup(from, groupUuid)) {
            return VaultTransferResult(into, emptyList())
        }
        // Inline references of every entry in the subtree, then deep-clone the group.
        val inGroup = from.root.findGroup(groupUuid)?.allEntries()?.map { it.uuid }.orEmpty().toSet()
        val fromSource = withReferencesInlined(from, inGroup).source
            ?: return VaultTransferResult(into, emptyList())
        val group = rootGroupNode(fromSource)
            ?.let { findGroupNode(it, groupUuid) }
            ?: return VaultTransferResult(into, emptyList())
        return copyNodes(fromSource, listOf(group), into, targetGroupUuid)
    }

    /** False for unknown groups, the root group, and groups that are or contain the recycle bin. */
    fun canTransferGroup(database: KdbxDatabase, groupUuid: String): Boolean {
        val group = database.root.findGroup(groupUuid) ?: return false
        if (group.uuid == database.root.uuid) return false
        // With no recycle bin set, any known group other than the root may be copied.
        val bin = database.recycleBinUuid() ?: return true
        // findGroup searches the group's own subtree, so a group that is the bin or holds it
        // somewhere below is refused.
        return group.findGroup(bin) == null
    }

    // --- core copy ------------------------------------------------------------

    private fun withReferencesInlined(from: KdbxDatabase, uuids: Set<String>): KdbxDatabase {
        // Each copyOnWrite returns a new database, so the result is threaded through prepared.
        // References are still resolved against from.root, so an entry updated earlier does not
        // change what later entries resolve to.
        var prepared = from
        from.root.allEntries().filter { it.uuid in uuids }.forEach { entry ->
            // withResolvedReferences returns the entry itself when neither its fields nor its
            // history hold a reference.
            val resolved = entry.withResolvedReferences(from.root)
            if (resolved !== entry) {
                prepared = copyOnWrite(prepared) { working ->
                    val source = working.source!!
                    EntryEdits.updateEntry(working, entry.uuid, EntryDraft.of(resolved), false)
                    // The draft carries the current fields only, so each history snapshot gets its
                    // resolved values here.
                    val snapshots = rootGroupNode(source)?.let { findEntryNode(it, entry.uuid) }
                        ?.child("History")?.childrenNamed("Entry").orEmpty()
                    snapshots.zip(resolved.history).forEach { (node, version) ->
                        version.fields.forEach { EntryEdits.upsertString(source, node, it.key, it.value, it.protected) }
                    }
                    rebuild(working, source)
                }
            }
        }
        return prepared
    }

    private fun copyNodes(
        fromSource: KdbxSource,
        originals: List<XmlNode>,
        into: KdbxDatabase,
        targetGroupUuid: String,
    ): VaultTransferResult {
        // A target without a parsed source, or an empty selection, leaves the target untouched.
        val intoSource = into.source ?: return VaultTransferResult(into, emptyList())
        if (originals.isEmpty()) return VaultTransferResult(into, emptyList())

        // All changes go into working, and only working is attached to the result, so an early
        // return below leaves into as it was.
        val working = intoSource.deepCopy()
        val target = rootGroupNode(working)?.let { findGroupNode(it, targetGroupUuid) }
            ?: return VaultTransferResult(into, emptyList())

        // Re-pool binaries once per source id so repeated ref'd ids share a slot.
        val binaryCache = HashMap<Int, Int>()
        val wantedIcons = HashSet<String>()

        val newUuids = originals.map { original ->
            val clone = cloneNode(
                original,
                fromSource.protectedPlaintext,
                working.protectedPlaintext,
            ) { oldId ->
                binaryCache.getOrPut(oldId) {
                    // A source id outside the pool falls back to a one-byte zero payload rather
                    // than failing.
                    val bytes = fromSource.binaries.getOrElse(oldId) { byteArrayOf(0) }
                    poolBinary(working, bytes)
                }
            }
            // New ids and times are applied to the clone only, after cloning, so nodes in the
            // source are not altered.
            freshUuids(clone)
            resetTimes(clone)
            collectCustomIcons(clone, wantedIcons)

            // A cloned group is appended to the target's children as it is, while entries go
            // through addEntryNode.
            if (clone.name == "Group") {
                target.children.add(clone)
            } else {
                addEntryNode(target, clone)
            }
            // An unreadable uuid gives an empty string, which keeps newUuids the same length as
            // originals.
            uuidHexOrNull(clone).orEmpty()
        }

        // Icons are copied only after every clone exists, so wantedIcons covers all copied nodes.
        copyCustomIcons(fromSource, working, wantedIcons)

        return VaultTransferResult(
            database = rebuild(into.copy(source = working), working),
            newUuids = newUuids,
        )
    }

    /** Append [payload] to the target's binary pool, reusing a byte-equal entry. */
    private fun poolBinary(into: KdbxSource, payload: ByteArray): Int {
        // Byte-equal payloads share a slot whether they came from this copy or were already in the
        // target. With pool [A, B], a payload equal to B returns 1, and a new C is appended and
        // returns 2.
        val existing = into.binaries.indexOfFirst { it.contentEquals(payload) }
        if (existing >= 0) return existing
        into.binaries.add(payload)
        return into.binaries.size - 1
    }

    private fun resetTimes(node: XmlNode) {
        // Each call, including every recursive one, takes its own timestamp.
        val now = nowKdbxTime()
        node.child("Times")?.let { times ->
            for (name in listOf("CreationTime", "LastModificationTime", "LastAccessTime", "LocationChanged")) {
                times.child(name)?.text = now
            }
        }
        // Only groups recurse, into their direct Group and Entry children. Entries are not
        // descended into, so only an entry's own Times block changes.
        if (node.name == "Group") {
            node.childrenNamed("Group").forEach { resetTimes(it) }
            node.childrenNamed("Entry").forEach { resetTimes(it) }
        }
    }

    private fun collectCustomIcons(node: XmlNode, into: MutableSet<String>) {
        if (node.name == "CustomIconUUID") {
            // The base64 uuid is kept as hex so it can be compared with the uuidHexOrNull values
            // of the icon pools.
            decodeBase64OrNull(node.text)?.let { it.toHex().let(into::add) }
        }
        // The walk reaches every descendant, so icons used deep inside a copied group are found.
        node.children.forEach { collectCustomIcons(it, into) }
    }

    /** Carry referenced custom icons into the target's `<CustomIcons>` pool. */
    private fun copyCustomIcons(from: KdbxSource, into: KdbxSource, wanted: Set<String>) {
        if (wanted.isEmpty()) return
        val fromPool = from.document.child("Meta")?.child("CustomIcons")?.childrenNamed("Icon").orEmpty()
        val meta = into.document.child("Meta") ?: return
        // A target with no CustomIcons pool gets a new one under Meta. A target with no Meta
        // receives no icons.
        val pool = meta.child("CustomIcons") ?: leafNode("CustomIcons").also { meta.children.add(it) }
        val present = pool.childrenNamed("Icon").mapNotNullTo(HashSet()) { uuidHexOrNull(it) }
        fromPool.forEach { icon ->
            val hex = uuidHexOrNull(icon) ?: return@forEach
            // present.add is false for a uuid the target already holds or that was just copied, so
            // each icon is added once.
            if (hex in wanted && present.add(hex)) {
                pool.children.add(cloneNode(icon, emptyMap(), HashMap()))
            }
        }
    }

}
