package com.obvitro.llaves.sync.store

/**
 * A saved sync connection: everything needed to reconnect non-interactively — the account
 * HANDLE, the bearer [token], and the derived label key.
 */
class SyncAccount(val handle: String, val token: String, val labelKey: ByteArray)
