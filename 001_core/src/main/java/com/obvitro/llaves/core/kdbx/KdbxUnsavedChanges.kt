/*
 * Builds reduced copies of a KDBX database by cloning parts of its XML tree into a new one. One
 * path keeps only what the current tree changes against a saved tree. The other filters a Draft
 * down to the blocks whose UUIDs a predicate accepts. Both paths collect the protected plaintext
 * of the clones in a fresh overrides map and wrap the tree and binaries in a new KdbxSource. Both
 * then rebuild name and root through KdbxXml.buildModel, so the result always reflects the reduced
 * XML.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * Reduces [current] to the changes it has against [saved]: a database whose
 * source holds the groups and entries the copier picks up, the
 * `<DeletedObjects>` that [saved] does not know yet, and the Meta block.
 * Returns `null` when either source, its `Root` or its root `Group` is
 * missing.
 */
fun Kdbx.unsavedChanges(saved: KdbxDatabase, current: KdbxDatabase): KdbxDatabase? {
    val old = saved.source ?: return null
    val new = current.source ?: return null
    val oldBody = old.document.child("Root") ?: return null
    val newBody = new.document.child("Root") ?: return null
    val oldGroup = oldBody.child("Group") ?: return null
    val newGroup = newBody.child("Group") ?: return null
    // The copier fills this map with protected plaintext, keyed by the cloned nodes, and it
    // becomes the overrides of the output source.
    val overrides = HashMap<XmlNode, String>()
    val copier = UnsavedCopier(old, new, overrides, oldGroup)
    val body = element("Root")
    // If the copier returns null for the root group, Root is left with no Group child.
    copier.group(newGroup, null, true)?.let { body.children.add(it) }
    newBody.child("DeletedObjects")?.let { deleted ->
        val known = oldBody.child("DeletedObjects")?.childrenNamed("DeletedObject").orEmpty()
        val delta = deleted.childrenNamed("DeletedObject")
            .filter { node -> known.none { copier.same(it, node) } }
        if (delta.isNotEmpty()) {
            body.children.add(element("DeletedObjects", children = delta.map(copier::copy).toMutableList()))
        }
    }
    // A fresh root with copied name, attributes and text but no children, so Meta and then Root
    // can be appended in order without touching the source document.
    val root = XmlNode(new.document.name, HashMap(new.document.attributes), ArrayList(), new.document.text)
    new.document.child("Meta")?.let { clonedMeta ->
        root.children.add(copier.meta(clonedMeta, old.document.child("Meta")))
    }
    root.children.add(body)
    // The binaries list is copied, so later changes to the output's list leave the current
    // source's list as it was.
    val out = KdbxSource(root, overrides, ArrayList(new.binaries))
    val blank = KdbxXml.buildModel(out)
    // Every other field of current is kept; only name, root and source come from the rebuilt
    // model.
    return current.copy(name = blank.name, root = blank.root, source = out)
}

/**
 * Keeps only the block with [uuid] from the Draft [draft], together with
 * the fields of the groups on its path.
 */
fun Kdbx.draftItem(draft: KdbxDatabase, uuid: String): KdbxDatabase? =
    filteredDraft(draft) { it == uuid }

/**
 * Reduces the Draft [draft] to everything but the block with [uuid].
 */
fun Kdbx.draftWithout(draft: KdbxDatabase, uuid: String): KdbxDatabase? =
    filteredDraft(draft) { it != uuid }

/**
 * Rebuilds the Draft [draft] keeping only the blocks [keep] selects (plus
 * the fields of the groups on their path), the matching deleted objects and
 * the Meta block. Returns `null` when the source, its `Root` or its root
 * `Group` is missing.
 */
private fun filteredDraft(draft: KdbxDatabase, keep: (String) -> Boolean): KdbxDatabase? {
    val source = draft.source ?: return null
    val body = source.document.child("Root") ?: return null
    val group = body.child("Group") ?: return null
    val overrides = HashMap<XmlNode, String>()
    val out = element("Root")
    filteredDraftGroup(keep, source, overrides, group, true)
        ?.let { out.children.add(it) }
    body.child("DeletedObjects")?.let { deleted ->
        val kept = deleted.childrenNamed("DeletedObject").filter { d -> uuidHexOrNull(d)?.let(keep) == true }
        if (kept.isNotEmpty()) {
            out.children.add(
                element(
                    "DeletedObjects",
                    children = kept.map { filteredDraftCopy(source, overrides, it) }.toMutableList(),
                ),
            )
        }
    }
    val root = XmlNode(source.document.name, HashMap(source.document.attributes), ArrayList(), source.document.text)
    source.document.child("Meta")?.let { root.children.add(filteredDraftCopy(source, overrides, it)) }
    root.children.add(out)
    val surviving = KdbxSource(root, overrides, ArrayList(source.binaries))
    val blank = KdbxXml.buildModel(surviving)
    return draft.copy(name = blank.name, root = blank.root, source = surviving)
}

/** Clones [node], carrying the protected plaintext of [source] over into [overrides]. */
private fun filteredDraftCopy(source: KdbxSource, overrides: HashMap<XmlNode, String>, node: XmlNode): XmlNode =
    cloneNode(node, source.protectedPlaintext, overrides)

private fun filteredDraftGroup(
    keep: (String) -> Boolean,
    source: KdbxSource,
    overrides: HashMap<XmlNode, String>,
    from: XmlNode,
    isRoot: Boolean,
): XmlNode? {
    // Entries are kept when keep accepts their UUID. Subgroups recurse and vanish when nothing
    // under them survives. Field children are skipped here and handled below.
    val kept = from.children.mapNotNull { child ->
        when (child.name) {
            "Entry" -> child.takeIf { uuidHexOrNull(child)?.let(keep) == true }
                ?.let { filteredDraftCopy(source, overrides, it) }

            "Group" -> filteredDraftGroup(keep, source, overrides, child, false)
            else -> null
        }
    }
    val own = uuidHexOrNull(from)
    // A group without a readable UUID is never kept for itself.
    val here = own?.let(keep) ?: false
    // The root group is always returned, even with nothing kept, so the output Root always holds a
    // Group.
    if (!here && kept.isEmpty() && !isRoot) return null
    // A kept group brings all its own fields; a group that is only on the
    // path to a kept block brings just DRAFT_PATH_FIELDS.
    val attached = if (here) {
        // Everything except child entries and groups is copied, because those were already
        // filtered into kept.
        from.children
            .filterNot { it.name == "Entry" || it.name == "Group" }
            .map { filteredDraftCopy(source, overrides, it) }
    } else {
        from.children
            .filter { it.name in DRAFT_PATH_FIELDS }
            .map { node ->
                filteredDraftCopy(source, overrides, node).also { path ->
                    if (path.name == "Times") {
                        // Path groups take their creation time as
                        // modification and location-change time.
                        val created = path.child("CreationTime")?.text ?: encodeKdbxTime(0L)
                        path.child("LastModificationTime")?.text = created
                        path.child("LocationChanged")?.text = created
                    }
                }
            }
    }
    // Field nodes come first and kept children after them, so the original interleaving of fields
    // and children is not preserved.
    return XmlNode(
        from.name, HashMap(from.attributes),
        (attached + kept).toMutableList(),
        from.text,
    )
}

/** Fields copied for a group that is only on the path to a kept block. */
private val DRAFT_PATH_FIELDS = setOf("UUID", "Name", "IconID", "Times")
