/*
 * Edits the live XmlNode tree of a database's KdbxSource in place, then calls rebuild to produce a
 * KdbxDatabase from that changed source. Attachment calls find the root group and the entry by
 * uuid, change the binary pool and the Binary children, and stamp the entry with touchModified.
 * Metadata calls work under Meta on CustomData items and CustomIcons. The tree and the binaries
 * list are changed directly, so the source held by the passed-in database sees every change.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.secureRandomBytes
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.util.toHex

import kotlin.io.encoding.Base64

/**
 * Vault mutations for attachments, custom data and custom icons.
 *
 * Every entry point mutates the database's [KdbxSource] tree and then rebuilds the
 * resulting [KdbxDatabase]; a database without a source is returned unchanged.
 */
public object VaultEdits {

    /**
     * Adds the attachment named [name] carrying [data] to [entryUuid]'s entry,
     * replacing any existing attachment with the same name. The bytes are appended
     * to the binary pool with a leading 0 byte, and the entry gets
     * `<Binary><Key/><Value Ref="n"/></Binary>`, where `n` is the new pool index.
     *
     * Returns [database] unchanged if it has no source, no root group, or no entry
     * with [entryUuid].
     */
    public fun addAttachment(database: KdbxDatabase, entryUuid: String, name: String, data: ByteArray): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        // All three lookups run before anything is changed, so an early return leaves both the
        // tree and the pool untouched.
        val entry = findEntryNode(root, entryUuid) ?: return database

        // The new bytes land at the end of the pool, so their index is the current size.
        val refIndex = source.binaries.size
        // For example, with three binaries already pooled, the new one gets index 3. It is stored
        // one byte longer than data.
        source.binaries.add(byteArrayOf(0) + data)

        // Drop any existing attachment with this exact name first, so adding replaces it.
        entry.children.removeAll { it.name == "Binary" && it.child("Key")?.text == name }
        entry.children += element(
            "Binary",
            children = mutableListOf(
                element("Key", name),
                element("Value").apply { attributes["Ref"] = refIndex.toString() },
            ),
        )
        touchModified(entry)

        return rebuild(database, source)
    }

    /**
     * Removes [entryUuid]'s attachment named [name], if present. The entry's
     * modification time is only touched when something was removed; the pool slot
     * itself is left in place.
     */
    public fun removeAttachment(database: KdbxDatabase, entryUuid: String, name: String): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val entry = findEntryNode(root, entryUuid) ?: return database
        // removeAll returns true only when at least one matching Binary was removed, so a missing
        // name leaves the timestamp alone, but the rebuild still runs.
        val removed = entry.children.removeAll { it.name == "Binary" && it.child("Key")?.text == name }
        if (removed) touchModified(entry)
        return rebuild(database, source)
    }

    /**
     * Strips every history snapshot's `Binary/Value[@Ref = ref]` across the whole
     * tree, then rebuilds. The pool slot itself is not deleted. Returns [database]
     * unchanged if nothing was removed.
     */
    public fun removeAttachmentFromHistory(database: KdbxDatabase, ref: Int): KdbxDatabase {
        val source = database.source ?: return database
        val root = rootGroupNode(source) ?: return database
        val stripped = strip(ref, root)
        return if (stripped) rebuild(database, source) else database
    }

    /** Drops every history snapshot association to [ref] in [group] and its subgroups;
     *  true if anything was actually removed. */
    private fun strip(ref: Int, group: XmlNode): Boolean {
        var found = false
        for (entry in group.childrenNamed("Entry")) {
            val history = entry.child("History") ?: continue
            for (snapshot in history.childrenNamed("Entry")) {
                // Only Binary children directly under each History/Entry snapshot are matched. The
                // live entry's own Binary with the same Ref is kept. A Ref of " 2 " trims to 2 and
                // matches ref 2.
                if (snapshot.children.removeAll {
                        it.name == "Binary" && it.child("Value")?.attr("Ref")?.trim()?.toIntOrNull() == ref
                    }
                ) found = true
            }
        }
        for (child in group.childrenNamed("Group")) {
            // The recursion does not stop early, so every subgroup is stripped even after an
            // earlier match.
            if (strip(ref, child)) found = true
        }
        return found
    }

    /**
     * Sets (adds or overwrites, same-keyed) the `<Meta>/<CustomData>` item [key] to
     * [value] and stamps its `LastModificationTime`, creating the container if needed.
     */
    public fun setCustomData(database: KdbxDatabase, key: String, value: String): KdbxDatabase {
        val source = database.source ?: return database
        val meta = source.document.child("Meta") ?: return database
        // If CustomData is missing, it is created and appended at the end of Meta.
        val data = meta.child("CustomData") ?: element("CustomData").also { meta.children += it }
        // Keys match by exact Key text. The first matching Item is updated, and any later
        // duplicates are left unchanged.
        val item = data.childrenNamed("Item").firstOrNull { it.child("Key")?.text == key }
            ?: element("Item", children = mutableListOf(element("Key", key))).also { data.children += it }
        setChildText(item, "Value", value)
        setChildText(item, "LastModificationTime", nowKdbxTime())
        return rebuild(database, source)
    }

    /**
     * Registers the raw PNG bytes as a new custom icon and returns the database
     * rebuilt with the `<Meta>/<CustomIcons>` entry added, plus the freshly
     * generated 16-byte icon uuid in hex.
     * `<Icon>` children are written in the order `UUID`, then `Name` +
     * `LastModificationTime` (both omitted when [name] is empty), then `Data`.
     */
    public fun addCustomIcon(database: KdbxDatabase, pngData: ByteArray, name: String = ""): Pair<KdbxDatabase, String> {
        // An empty second value means nothing was added, because there was no source or no Meta.
        val source = database.source ?: return database to ""
        val meta = source.document.child("Meta") ?: return database to ""
        val icons = meta.child("CustomIcons") ?: element("CustomIcons").also { meta.children += it }
        // The same 16 random bytes are stored as base64 in the UUID element and returned as hex.
        // nameCustomIcon later finds the icon by comparing against that hex.
        val iconUuid = secureRandomBytes(16)
        icons.children += element(
            "Icon",
            children = buildList {
                add(element("UUID", Base64.encode(iconUuid)))
                // Name and its timestamp are added together, so an unnamed icon has no
                // LastModificationTime until nameCustomIcon sets one.
                if (name.isNotEmpty()) {
                    add(element("Name", name))
                    add(element("LastModificationTime", nowKdbxTime()))
                }
                add(element("Data", Base64.encode(pngData)))
            }.toMutableList(),
        )
        return rebuild(database, source) to iconUuid.toHex()
    }

    /**
     * Sets the custom icon's `<Name>` to [name] and stamps its
     * `LastModificationTime`. Returns [database] unchanged if no icon with
     * [iconUuid] exists.
     */
    public fun nameCustomIcon(database: KdbxDatabase, iconUuid: String, name: String): KdbxDatabase {
        val source = database.source ?: return database
        val meta = source.document.child("Meta") ?: return database
        val icons = meta.child("CustomIcons") ?: return database
        // The hex comparison is an exact string match, so iconUuid must be in the same form toHex
        // produced for addCustomIcon.
        val icon = icons.childrenNamed("Icon").firstOrNull { uuidHexOrNull(it) == iconUuid } ?: return database

        setChildText(icon, "Name", name)
        setChildText(icon, "LastModificationTime", nowKdbxTime())
        return rebuild(database, source)
    }
}
