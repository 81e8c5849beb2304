/*
 * Builds display orderings of a group tree without changing it. alphabeticalTree uses copy to
 * rebuild each level, sorted by alphabetical. moveTargets flattens the tree into pre-order (group,
 * depth) pairs and can apply the same sort at each level.
 */
package com.obvitro.llaves.core.model

/** Display-order transforms for groups. */
object GroupOrder {
    /** Returns a copy of the tree with every level's groups sorted by [alphabetical]. */
    fun alphabeticalTree(root: Group, recycleBinUuid: String?): Group = root.copy(
        groups = alphabetical(root.groups, recycleBinUuid).map { alphabeticalTree(it, recycleBinUuid) },
    )

    /** Recycle-bin-last then case-insensitive name order. */
    fun alphabetical(groups: List<Group>, recycleBinUuid: String?): List<Group> = groups.sortedWith(
        compareBy<Group> { it.uuid == recycleBinUuid }
            .thenBy { it.name.lowercase() },
    )

    /**
     * Pre-order group walk with indentation depth. The recycle bin and the moving group are
     * skipped together with their subtrees.
     */
    fun moveTargets(root: Group, recycleBinUuid: String?, alphabetical: Boolean, movingGroupUuid: String? = null): List<Pair<Group, Int>> =
        buildList {
            fun walk(group: Group, depth: Int) {
                // Returning before add drops the group's whole subtree. A null uuid argument never
                // equals a group's non-null uuid, so it skips nothing.
                if (group.uuid == recycleBinUuid || group.uuid == movingGroupUuid) return
                add(group to depth)
                val children = if (alphabetical) alphabetical(group.groups, recycleBinUuid) else group.groups
                children.forEach { walk(it, depth + 1) }
            }
            // The root is listed at depth 0 and its direct children at depth 1.
            walk(root, 0)
        }
}
