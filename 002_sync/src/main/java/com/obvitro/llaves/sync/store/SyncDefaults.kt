package com.obvitro.llaves.sync.store

/** Runtime-configurable sync endpoint: the deployed default, overridable by a system property. */
object SyncDefaults {
    /** The sync server this build talks to; a non-blank `-Dllaves.syncUrl=...` points it elsewhere. */
    fun url(): String =
        System.getProperty("llaves.syncUrl")?.takeIf { it.isNotBlank() } ?: URL

    /** The sync server this build talks to by default. */
    const val URL = "https://sync.example/sync"
}
