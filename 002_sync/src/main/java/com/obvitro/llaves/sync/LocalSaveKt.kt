@file:JvmName("LocalSaveKt")

package com.obvitro.llaves.sync

/** The version the cloud confirmed for this outcome; null for a failed sync. */
val SyncService.Outcome.confirmedVersion: Int?
    get() = when (this) {
        is SyncService.Outcome.Pushed -> version
        is SyncService.Outcome.Synced -> version
        is SyncService.Outcome.UpToDate -> version
        is SyncService.Outcome.Failed -> null
    }

/** The storage the cloud reported on a push or sync; null for any other outcome. */
val SyncService.Outcome.storage: StorageUse?
    get() = when (this) {
        is SyncService.Outcome.Pushed -> storage
        is SyncService.Outcome.Synced -> storage
        else -> null
    }
