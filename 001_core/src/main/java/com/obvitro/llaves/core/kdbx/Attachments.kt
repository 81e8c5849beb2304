/*
 * Reads attachments from the source's binary pool by index, returning null when there is no source
 * or no record at that index; data, size and hash all skip the same leading flags byte.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * The bytes of the binary referenced by [ref], read from the database's source.
 * Each stored binary starts with a flags byte; that leading byte is dropped here,
 * so callers get the file content itself.
 */
fun KdbxDatabase.attachmentData(ref: Int): ByteArray? {
    val binary = source?.binaries?.getOrNull(ref) ?: return null
    return if (binary.isEmpty()) binary else binary.copyOfRange(1, binary.size)
}

/** The size in bytes of the binary referenced by [ref], or `null` if it isn't in the pool. */
fun KdbxDatabase.attachmentSize(ref: Int): Int? {
    val binary = source?.binaries?.getOrNull(ref) ?: return null
    // An empty record has no flags byte to subtract, so it reports 0 rather than -1.
    return if (binary.isEmpty()) 0 else binary.size - 1
}

/** The SHA-256 of the binary referenced by [ref], as a lowercase hex string. */
fun KdbxDatabase.attachmentSha256(ref: Int): String? =
    attachmentData(ref)?.let { sha256Hex(it) }

/**
 * Each byte is masked to 0..255 and padded to two digits, so byte -1 becomes "ff" and 10 becomes
 * "0a".
 */
fun sha256Hex(bytes: ByteArray): String =
    sha256(bytes).joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
