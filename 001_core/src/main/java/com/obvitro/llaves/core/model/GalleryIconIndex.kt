/*
 * Maps PNG bytes back to a gallery icon id: each gallery icon's bytes come once from the load
 * function, their lowercase-hex SHA-256 digests key a lazily built map, and idOf hashes the given
 * bytes the same way to look them up.
 */
package com.obvitro.llaves.core.model

import com.obvitro.llaves.core.crypto.sha256

/**
 * Lets raw icon bytes be recognised as an icon from the gallery, by matching their SHA-256 hash
 * against the hashes of the bundled gallery icons.
 */
class GalleryIconIndex(
    private val load: (iconId: String) -> ByteArray?,
) {
    // Built on first lookup; gallery icons that fail to load are skipped.
    private val idsByHash: Map<String, String> by lazy {
        IconCatalog.gallery.mapNotNull { icon -> load(icon.id)?.let { hash(it) to icon.id } }.toMap()
    }

    /** The gallery icon id for these PNG bytes, or null when they didn't come from the gallery. */
    fun idOf(png: ByteArray): String? = idsByHash[hash(png)]

    /**
     * Masking with 0xFF keeps every byte at exactly two hex digits.
     */
    private fun hash(bytes: ByteArray): String = sha256(bytes).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
