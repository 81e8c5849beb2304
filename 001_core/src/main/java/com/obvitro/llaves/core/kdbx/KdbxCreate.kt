/*
 * Creates a new database by building its XML node tree first and then deriving the in-memory model
 * from that tree, so the model and the document behind it always agree. The create function builds
 * one root group and the KeePassFile document around it, with defaultMeta supplying the Meta
 * block. It wraps the document in a KdbxSource whose protected-value and binary pools start empty,
 * then passes that source to KdbxXml.buildModel. The returned database keeps the same source, so a
 * later write serializes exactly this tree. Nothing here encrypts anything; credentials only come
 * in when the result is written.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat

/**
 * Builds a brand-new, empty database. The result is a fully-formed in-memory [KdbxDatabase] (model,
 * format, and a [KdbxSource] whose document/binary pools back it), so the caller only needs to
 * [Kdbx.write] it with real [Credentials] to get a fresh `.kdbx`.
 *
 * The tree is deliberately minimal: a `<Meta>` carrying the requested name/description plus
 * defaults (recycle bin enabled, the standard memory-protection set), and a single empty root
 * group under `<Root>`. No entries, no custom icons.
 *
 * @param name the database's name, written into `<Meta><DatabaseName>`.
 * @param description the database's description, written into `<Meta><DatabaseDescription>`.
 * @param format the outer container format to produce; defaults to [KdbxFormat.DEFAULT].
 */
fun Kdbx.create(name: String, description: String = "", format: KdbxFormat = KdbxFormat.DEFAULT): KdbxDatabase {
    // Each call gets a fresh UUID from newUuid, so two databases created with the same name still
    // have distinct root groups. The group's time fields come from timesNode.
    val rootGroup = element(
        "Group",
        children = mutableListOf(
            element("UUID", newUuid()),
            element("Name", "Root"),
            element("Notes"),
            element("IconID", GROUP_DEFAULT_ICON.toString()),
            timesNode(),
            element("IsExpanded", "True"),
        ),
    )
    val document = element(
        "KeePassFile",
        children = mutableListOf(defaultMeta(name, description), element("Root", children = mutableListOf(rootGroup))),
    )
    // The pools start empty because the new tree holds no protected values and no attachments yet.
    val source = KdbxSource(document = document, protectedPlaintext = HashMap(), binaries = ArrayList())
    // The model is read back from the source rather than built separately, so the database root
    // mirrors the XML.
    val model = KdbxXml.buildModel(source)
    // The name appears in two places: in the Meta DatabaseName element and in the KdbxDatabase
    // itself.
    return KdbxDatabase(name = name, root = model.root, format = format, source = source)
}

private fun defaultMeta(name: String, description: String): XmlNode {
    // The current time is read once, so every *Changed element in this Meta carries the same
    // timestamp.
    val now = nowKdbxTime()
    return element(
        "Meta",
        children = mutableListOf(
            element("Generator", "llaves"),
            element("DatabaseName", name),
            element("DatabaseNameChanged", now),
            element("DatabaseDescription", description),
            element("DatabaseDescriptionChanged", now),
            element("DefaultUserName"),
            element("DefaultUserNameChanged", now),
            element("MaintenanceHistoryDays", "365"),
            element("Color"),
            element("MasterKeyChanged", now),
            element("MasterKeyChangeRec", "-1"),
            element("MasterKeyChangeForce", "-1"),
            element(
                "MemoryProtection",
                children = mutableListOf(
                    element("ProtectTitle", "False"),
                    element("ProtectUserName", "False"),
                    element("ProtectPassword", "True"),
                    element("ProtectURL", "False"),
                    element("ProtectNotes", "False"),
                ),
            ),
            element("RecycleBinEnabled", "True"),
            element("RecycleBinUUID", ZERO_UUID_BASE64),
            element("RecycleBinChanged", now),
            element("EntryTemplatesGroup", ZERO_UUID_BASE64),
            element("EntryTemplatesGroupChanged", now),
            element("LastSelectedGroup", ZERO_UUID_BASE64),
            element("LastTopVisibleGroup", ZERO_UUID_BASE64),
            element("HistoryMaxItems", "10"),
            element("HistoryMaxSize", DEFAULT_HISTORY_MAX_SIZE.toString()),
        ),
    )
}
