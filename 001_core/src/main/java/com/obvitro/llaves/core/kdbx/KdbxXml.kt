/*
 * Turns decrypted KDBX inner XML into the group and entry model. parse builds a node tree, moves
 * any Meta/Binaries packs into a copy of the binary pool, then walks the whole tree once to
 * decrypt every protected Value with the inner stream. It keeps each plaintext in a map keyed by
 * its node. buildModel then reads Root/Group recursively, and entries look their protected values
 * up in that map instead of decrypting again. Because one stream instance serves every Value,
 * decryption must finish, in document order, before the model is built.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.StreamCipher
import com.obvitro.llaves.core.model.AutoTypeAssociation
import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryAttachment
import com.obvitro.llaves.core.model.EntryAutoType
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.util.toHex
import kotlin.io.encoding.Base64

/**
 * Holds no state of its own; everything a parse needs is passed in or created per call.
 */
internal object KdbxXml {

    /** Largest `Meta/Binaries` index accepted from untrusted XML (a hostile `ID` must not force a huge pool). */
    const val MAX_META_BINARY_ID = 100_000

    /**
     * Parses the inner XML, resolves protected values via the inner-cipher stream, and builds the
     * [ParsedKdbx] model. `streamId`/`streamKey` are the inner-random-stream header fields; [binaries] is the
     * decoded inner-header binary pool.
     *
     * `Meta/Binaries` (`<Binary ID= Compressed=>` base64) packs are decoded and, when compressed, gunzipped into
     * a copy of [binaries], and the `<Binaries>` element is dropped from the XML tree. Protected values are
     * decrypted in one pass in document order.
     */
    fun parse(
        xmlBytes: ByteArray,
        streamId: Int,
        streamKey: ByteArray,
        binaries: List<ByteArray>,
        publicCustomData: ByteArray? = null,
    ): ParsedKdbx {
        val root = parseXml(xmlBytes)
        // A new mutable list, so folding Meta packs never changes the caller's list.
        val pool = binaries.toMutableList()
        // Runs before the model is built, so attachment Refs can point at slots filled from
        // Meta/Binaries as well as the inner header.
        foldMetaBinaries(root, pool)

        // Created once per parse and shared by every protected Value below, so the keystream
        // starts fresh for each document.
        val stream = innerStream(streamId, streamKey)
        // Keyed by the Value node itself, so buildEntry can fetch the plaintext for exactly the
        // node it is reading.
        val decrypted = HashMap<XmlNode, String>()
        decryptProtectedValues(root, stream, decrypted)
        return buildModel(KdbxSource(root, decrypted, pool, publicCustomData))
    }

    /**
     * Decodes `<Meta><Binaries>…</Binaries></Meta>` (keyed by `ID`, holding base64 `<Binary Compressed="True">`
     * entries) into [pool], then removes that element from the tree. A non-empty `Compressed="True"` pack is
     * gzipped and inflated here. Each decoded pack overwrites the pool slot at its `ID`, growing the pool with
     * empty entries as needed. A `<Binary>` without a numeric `ID` is skipped; an `ID` outside
     * 0..[MAX_META_BINARY_ID] fails the parse.
     */
    internal fun foldMetaBinaries(root: XmlNode, pool: MutableList<ByteArray>) {
        val meta = root.child("Meta") ?: return
        val binaries = meta.child("Binaries") ?: return
        val packs = binaries.childrenNamed("Binary").mapNotNull { node ->
            val id = node.attr("ID")?.trim()?.toIntOrNull() ?: return@mapNotNull null
            // toIntOrNull accepts a sign, so "-1" reaches this check and throws, as does "100001";
            // "100000" is accepted.
            if (id !in 0..MAX_META_BINARY_ID) throw KdbxParseException(KdbxError.Malformed("Meta/Binaries ID $id out of range"))
            val raw = decodeBase64(node.text)
            // Only an attribute equal to "true", in any case, triggers gunzip; an empty pack is
            // stored as empty bytes either way.
            val bytes = if (raw.isEmpty() || node.attr("Compressed")?.equals("true", ignoreCase = true) != true) raw
            else gunzip(raw)
            id to bytes
        }
        // The element is removed even when no Binary had a usable ID.
        meta.children.remove(binaries)
        if (packs.isEmpty()) return
        val max = packs.maxOf { it.first }
        // Example: pool size 2 and highest ID 4 add three empty arrays, giving size 5, so slots 2
        // and 3 stay empty unless a pack fills them.
        while (pool.size <= max) pool.add(ByteArray(0))
        for ((id, bytes) in packs) {
            // Each pool entry is stored with a leading zero flags byte.
            pool[id] = byteArrayOf(0) + bytes
        }
    }

    fun buildModel(source: KdbxSource): ParsedKdbx {
        val root = source.document
        // An empty DatabaseName becomes null rather than "".
        val databaseName = root.child("Meta")?.child("DatabaseName")?.text?.ifEmpty { null }
        // Only the first Group directly under Root is used; it is the top of the tree.
        val rootGroupNode = root.child("Root")?.child("Group")
            ?: throw KdbxParseException(KdbxError.Malformed("no root group in XML"))
        val rootGroup = buildGroup(rootGroupNode, source.protectedPlaintext)
        return ParsedKdbx(databaseName, rootGroup, source)
    }

    /** Resolve every `<Value Protected="True">` into the decrypted map, in document order. */
    private fun decryptProtectedValues(node: XmlNode, stream: StreamCipher, out: MutableMap<XmlNode, String>) {
        if (node.name == "Value" && isProtected(node)) {
            val raw = decodeBase64(node.text)
            // decodeToString reads the decrypted bytes as UTF-8.
            out[node] = stream.process(raw).decodeToString()
        }
        // Depth-first, parent before children, which matches the order the Values appear in the
        // XML.
        for (child in node.children) decryptProtectedValues(child, stream, out)
    }

    /**
     * Missing or non-numeric IconID falls back to 48. A blank or undecodable CustomIconUUID gives
     * null. Child groups come before entries, each in XML order.
     */
    private fun buildGroup(node: XmlNode, decrypted: Map<XmlNode, String>): Group = Group(
        uuid = uuidHex(node.child("UUID")?.text),
        name = node.child("Name")?.text.orEmpty(),
        iconId = node.child("IconID")?.text?.trim()?.toIntOrNull() ?: GROUP_DEFAULT_ICON,
        notes = node.child("Notes")?.text.orEmpty(),
        defaultAutoTypeSequence = node.child("DefaultAutoTypeSequence")?.text.orEmpty(),
        enableAutoType = triState(node, "EnableAutoType"),
        enableSearching = triState(node, "EnableSearching"),
        customIconUuid = node.child("CustomIconUUID")?.text?.takeIf { it.isNotBlank() }
            ?.let { decodeBase64OrNull(it) }?.toHex(),
        groups = node.childrenNamed("Group").map { buildGroup(it, decrypted) },
        entries = node.childrenNamed("Entry").map { buildEntry(it, decrypted) },
    )

    /**
     * Compares the trimmed text case-insensitively; a missing tag or any other text gives null.
     */
    private fun triState(node: XmlNode, tag: String): Boolean? =
        when (node.child(tag)?.text?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }

    /**
     * Converts a decoded KDBX time (seconds since 0001-01-01) to Unix epoch seconds by subtracting the
     * 0001→1970 delta of 62_135_596_800 s.
     */
    private fun kdbxTimeToUnix(b64: String?): Long? =
        decodeKdbxTime(b64)?.let { it - SECONDS_YEAR1_TO_UNIX }

    /**
     * Builds one entry, and its History entries recursively with the same decrypted map.
     */
    private fun buildEntry(node: XmlNode, decrypted: Map<XmlNode, String>): Entry {
        val times = node.child("Times")
        // Found only to tell NotesVisibilityInfo whether the Notes value is protected; the first
        // String keyed Notes wins.
        val notesValueNode = node.childrenNamed("String")
            .firstOrNull { it.child("Key")?.text == "Notes" }?.child("Value")
        // A String without Key is dropped; one without Value becomes an empty, unprotected field.
        val fields = node.childrenNamed("String").mapNotNull { str ->
            val key = str.child("Key")?.text ?: return@mapNotNull null
            val valueNode = str.child("Value")
            val protected = valueNode != null && isProtected(valueNode)
            val value = when {
                valueNode == null -> ""
                // A protected node missing from the map yields "" rather than failing.
                protected -> decrypted[valueNode].orEmpty()
                else -> valueNode.text
            }
            EntryField(key, value, protected)
        }
        val attachments = node.childrenNamed("Binary").mapNotNull { bin ->
            val filename = bin.child("Key")?.text ?: return@mapNotNull null
            // Both a Key and a numeric Ref are required, otherwise the attachment is skipped; Ref
            // is kept as an index into the pool without a range check here.
            val ref = bin.child("Value")?.attr("Ref")?.trim()?.toIntOrNull() ?: return@mapNotNull null
            EntryAttachment(filename, ref)
        }
        val history = node.child("History")
            ?.childrenNamed("Entry")
            ?.map { buildEntry(it, decrypted) }
            .orEmpty()
        // Defaults: icon 0, usageCount 0, qualityCheck true unless the text is "false", expires
        // false unless it is "true". Times that are missing or fail decodeKdbxTime become null.
        return Entry(
            uuid = uuidHex(node.child("UUID")?.text),
            iconId = node.child("IconID")?.text?.trim()?.toIntOrNull() ?: ENTRY_DEFAULT_ICON,
            fields = fields,
            createdUnix = kdbxTimeToUnix(times?.child("CreationTime")?.text),
            modifiedUnix = kdbxTimeToUnix(times?.child("LastModificationTime")?.text),
            accessedUnix = kdbxTimeToUnix(times?.child("LastAccessTime")?.text),
            locationChangedUnix = kdbxTimeToUnix(times?.child("LocationChanged")?.text),
            usageCount = times?.child("UsageCount")?.text?.trim()?.toLongOrNull() ?: 0L,
            tags = node.child("Tags")?.text.orEmpty(),
            qualityCheck = node.child("QualityCheck")?.text?.trim()?.let { !it.equals("false", ignoreCase = true) } ?: true,
            expires = times?.child("Expires")?.text?.trim()?.equals("true", ignoreCase = true) ?: false,
            expiryUnix = kdbxTimeToUnix(times?.child("ExpiryTime")?.text),
            customIconUuid = node.child("CustomIconUUID")?.text?.takeIf { it.isNotBlank() }
                ?.let { decodeBase64OrNull(it) }?.toHex(),
            foregroundColor = node.child("ForegroundColor")?.text.orEmpty(),
            backgroundColor = node.child("BackgroundColor")?.text.orEmpty(),
            autoType = node.child("AutoType")?.let { buildAutoType(it, node) },
            attachments = attachments,
            history = history,
            notesVisibility = NotesVisibilityInfo.read(node, notesValueNode != null && isProtected(notesValueNode)),
        )
    }

    /**
     * Enabled defaults to true when the tag is absent.
     */
    private fun buildAutoType(node: XmlNode, entryNode: XmlNode): EntryAutoType {
        val enabled = node.child("Enabled")?.text?.trim()?.equals("true", ignoreCase = true) ?: true
        val defaultSequence = node.child("DefaultSequence")?.text.orEmpty()
        // Associations without a Window are dropped; the rest go to AutoTypeWindowInfo.attach
        // together with what AutoTypeWindowInfo.read takes from the whole entry node.
        val associations = node.childrenNamed("Association").mapNotNull { assoc ->
            val window = assoc.child("Window")?.text ?: return@mapNotNull null
            AutoTypeAssociation(window = window, sequence = assoc.child("KeystrokeSequence")?.text.orEmpty())
        }.let { AutoTypeWindowInfo.attach(it, AutoTypeWindowInfo.read(entryNode)) }
        return EntryAutoType(enabled = enabled, defaultSequence = defaultSequence, associations = associations)
    }

    /**
     * Shared by decryption and field building, so both agree on which Values count as protected.
     */
    private fun isProtected(valueNode: XmlNode): Boolean = isProtectedValue(valueNode)

    /** Tolerant base64 decode: strips line breaks, tabs and spaces before decoding; empty input yields no bytes. */
    private fun decodeBase64(text: String): ByteArray {
        // Any other character outside the base64 alphabet still reaches Base64.Default.decode,
        // which throws IllegalArgumentException.
        val compact = text.filterNot { it == '\n' || it == '\r' || it == '\t' || it == ' ' }
        if (compact.isEmpty()) return ByteArray(0)
        return Base64.Default.decode(compact)
    }

    /**
     * KDBX group/entry `<UUID>` is a base64 string of the raw GUID bytes — decode to bytes, then hex. A missing,
     * blank or undecodable value yields an empty string.
     */
    private fun uuidHex(base64: String?): String {
        // For example, "AAAA" decodes to three zero bytes and gives "000000".
        if (base64.isNullOrBlank()) return ""
        return decodeBase64OrNull(base64)?.toHex() ?: ""
    }
}
