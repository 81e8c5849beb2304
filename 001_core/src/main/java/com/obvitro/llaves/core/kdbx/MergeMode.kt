/*
 * Chooses how external database content is merged into the current one.
 */
package com.obvitro.llaves.core.kdbx

enum class MergeMode {
    /** Only take external content if it is **newer**. */
    KeepNewer,

    /** Per-entry synchronization. */
    Synchronize,
}
