/*
 * Rebuilds the binary pool for saving: it walks the whole document for Ref attributes on Value
 * elements under Binary, then copies only those records into a new list and notes where each old
 * index landed. The caller must rewrite every Ref through remap and write binaries in list order.
 */
package com.obvitro.llaves.core.kdbx

/**
 * The binary pool rebuilt for writing: only the binaries still referenced by a
 * `<Binary><Value Ref>` in the document, in first-reference order, with records
 * of identical content merged into one pool entry.
 */
internal class BinaryPool private constructor(
    /** The new pool, each record as stored in the source. */
    val binaries: List<ByteArray>,
    /** Original `Ref` -> new pool index, so every `<Value Ref>` can be rewritten by lookup. */
    val remap: Map<Int, Int>,
) {
    companion object {
        fun compact(source: KdbxSource): BinaryPool {
            val refs = mutableSetOf<Int>()
            // mutableSetOf gives an insertion-ordered set, so repeated refs are dropped and
            // first-seen order fixes the new indexes.
            collectRefs(source.document, parentName = null, into = refs)

            val binaries = mutableListOf<ByteArray>()
            val remap = HashMap<Int, Int>()
            // Content hash -> pool indexes, so equal bytes share one record.
            val byHash = HashMap<Int, MutableList<Int>>()
            for (ref in refs) {
                // A ref with no record in the source becomes an empty record.
                val bytes = source.binaries.getOrNull(ref) ?: byteArrayOf(0)
                val existing = byHash.getOrPut(bytes.contentHashCode()) { mutableListOf() }
                // Equal hashes are confirmed by comparing bytes, so only identical content shares
                // an index; for example, refs 4 and 9 with the same bytes both map to 0 if seen
                // first.
                val index = existing.firstOrNull { binaries[it].contentEquals(bytes) }
                    ?: binaries.size.also {
                        existing += it
                        binaries += bytes
                    }
                remap[ref] = index
            }
            return BinaryPool(binaries, remap)
        }

        private fun collectRefs(node: XmlNode, parentName: String?, into: MutableSet<Int>) {
            if (parentName == "Binary" && node.name == "Value") {
                node.attr("Ref")?.trim()?.toIntOrNull()?.let { into += it }
            }
            for (child in node.children) collectRefs(child, node.name, into)
        }
    }
}
