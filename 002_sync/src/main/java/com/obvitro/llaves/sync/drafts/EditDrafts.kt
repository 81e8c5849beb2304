/*
 * Holds the draft file helpers: a null-aware byte array comparison, a check for POSIX attribute
 * support, and the temp-then-move write that EditDraftStore uses by default.
 */
package com.obvitro.llaves.sync.drafts

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Two nulls count as equal, a null against an array as unequal, and two arrays are compared
 * element by element.
 */
internal fun ByteArray?.contentEquals(other: ByteArray?): Boolean =
    if (this != null && other != null) java.util.Arrays.equals(this, other) else this == other

internal fun File.isPosix(): Boolean =
    toPath().fileSystem.supportedFileAttributeViews().contains("posix")

/**
 * Writes [bytes] to [target] so that a reader sees either the old file or the new one, never a
 * torn mix: data goes to a temp file first and an atomic move swaps it in — on the same
 * filesystem only, so the temp file sits next to the target.
 *
 * There is no fallback to a non-atomic move; a crash leaves the temp file behind as a
 * recognizable orphan (see `EditDraftStore.filesFor`).
 */
internal fun writeAtomically(target: File, bytes: ByteArray) {
    // The temp name is fixed per target, so opening the stream truncates any leftover from an
    // earlier crash.
    val temp = File(target.parentFile, ".${target.name}.tmp")
    FileOutputStream(temp).use { output ->
        if (temp.isPosix()) {
            // Permissions are narrowed on the open temp file before any bytes are written to it.
            Files.setPosixFilePermissions(
                temp.toPath(),
                PosixFilePermissions.fromString("rw-------"),
            )
        }
        output.write(bytes)
        // The rename is atomic but not durable: force the bytes to disk before it.
        output.fd.sync()
    }
    // ATOMIC_MOVE throws if the filesystem cannot rename atomically; the temp file then stays
    // behind.
    Files.move(
        temp.toPath(),
        target.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
    )
}
