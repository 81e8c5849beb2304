/*
 * Wraps a KeePass content tree with its name, format and optional source, and gives a compact
 * toString that reports counts, not contents.
 */
package com.obvitro.llaves.core.model

import com.obvitro.llaves.core.kdbx.KdbxSource

/**
 * A KeePass database as a content tree: its name, root group, format and, optionally, the
 * source it came from.
 */
data class KdbxDatabase(
    val name: String?,
    val root: Group,
    val format: KdbxFormat,
    val source: KdbxSource? = null,
) {
    // Summarizes the tree as group and entry counts instead of printing its contents.
    override fun toString(): String =
        "KdbxDatabase(name=$name, groups=${countGroups(root)}, entries=${root.allEntries().size})"

    /**
     * Counts recursively and includes g itself, so a root with no subgroups reports groups=1.
     */
    private fun countGroups(g: Group): Int = 1 + g.groups.sumOf(::countGroups)
}
