/*
 * Reads the custom icon records from the retained XML tree of a database and decodes each UUID and
 * image from Base64. The single-icon lookup rebuilds and scans the whole list on every call,
 * comparing by the toHex form of the UUID.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.util.toHex

/**
 * Decoded custom-icon images stored in Meta → CustomIcons, parsed from the retained source
 * document. Icons with a missing or undecodable UUID or data are skipped. Returns an empty
 * list when the database carries no custom icons or has no source document.
 */
fun KdbxDatabase.customIcons(): List<CustomIconImage> {
    val icons =
        source?.document
            ?.child("Meta")
            ?.child("CustomIcons")
            ?: return emptyList()
    return icons.childrenNamed("Icon").mapNotNull { node ->
        val uuid =
            node.child("UUID")?.text?.takeIf { it.isNotEmpty() }
                ?.let { decodeBase64OrNull(it) }?.toHex() ?: return@mapNotNull null
        val data =
            node.child("Data")?.text?.takeIf { it.isNotEmpty() }
                ?.let { decodeBase64OrNull(it) } ?: return@mapNotNull null
        CustomIconImage(uuid = uuid, data = data, name = node.child("Name")?.text ?: "")
    }
}

/** Image bytes of the custom icon with [uuid], or `null` when no such icon exists. */
fun KdbxDatabase.customIcon(uuid: String): ByteArray? = customIcons().firstOrNull { it.uuid == uuid }?.data
