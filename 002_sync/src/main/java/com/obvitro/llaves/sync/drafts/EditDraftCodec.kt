/*
 * Saves an interrupted entry or group edit as its own KDBX database, encrypted with the given
 * credentials, and reads it back. encode starts from a fresh database and writes scalar fields as
 * meta custom data under the fixed keys below. Entry drafts also store the edited fields as the
 * first root entry, attachment bytes on that entry, and an optional base version as the second
 * root entry. decode reverses this, returning WrongKey for bad credentials and Damaged for any
 * other failure. Both directions share the key constants, so renaming one leaves drafts written
 * with the old key unreadable for that field.
 */
package com.obvitro.llaves.sync.drafts

import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.CustomIconImage
import com.obvitro.llaves.core.kdbx.EntryDraft
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.core.kdbx.KdbxError
import com.obvitro.llaves.core.kdbx.KdbxResult
import com.obvitro.llaves.core.kdbx.attachmentData
import com.obvitro.llaves.core.kdbx.create
import com.obvitro.llaves.core.kdbx.customIcons
import com.obvitro.llaves.core.kdbx.metaCustomData
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Stores an interrupted edit inside a valid, password-encrypted KDBX.
 */
object EditDraftCodec {
    /**
     * Returns the encrypted KDBX bytes. The shell is created and stamped before the kind-specific
     * encoder runs, so the timestamp is always present.
     */
    fun encode(
        draft: EditDraft,
        format: KdbxFormat,
        savedAtUnix: Long,
        credentials: Credentials,
    ): ByteArray {
        // decode rejects a draft whose savedAt value is missing or non-numeric, so this value must
        // always be written.
        val shell = Kdbx.create("llaves draft", format = format)
            .setDraftValue(SAVED_AT, savedAtUnix.toString())
        val database = when (draft) {
            is EntryEditDraft -> encodeEntry(shell, draft)
            is GroupEditDraft -> encodeGroup(shell, draft)
        }
        return Kdbx.write(database, credentials)
    }

    /**
     * Returns Edit only when the file opens, has a numeric savedAt, and a known kind decodes
     * without throwing; every other case yields WrongKey or Damaged.
     */
    fun decode(bytes: ByteArray, credentials: Credentials): DraftContent {
        // An exception thrown by read becomes null here, which maps to Damaged rather than
        // propagating.
        val opened = runCatching { Kdbx.read(bytes, credentials) }.getOrNull()
            ?: return DraftContent.Damaged
        val database = when (opened) {
            is KdbxResult.Success -> opened.database
            is KdbxResult.Failure -> return if (opened.error == KdbxError.WrongCredentials) {
                DraftContent.WrongKey
            } else {
                DraftContent.Damaged
            }
        }
        val values = database.metaCustomData()
        val savedAt = values[SAVED_AT]?.toLongOrNull() ?: return DraftContent.Damaged
        // Exceptions from the decoders, such as a missing attachment or "no data", are caught
        // here. An unknown kind or a null from decodeEntry also ends in Damaged.
        val draft = runCatching {
            when (values[KIND]) {
                "entry" -> decodeEntry(database, values)
                "group" -> decodeGroup(database, values)
                else -> null
            }
        }.getOrNull() ?: return DraftContent.Damaged
        return DraftContent.Edit(draft, savedAt)
    }

    /**
     * A null value writes no key at all, so decode reads the field back as null. An empty string
     * is still stored.
     */
    private fun KdbxDatabase.setDraftValue(key: String, value: String?): KdbxDatabase =
        if (value == null) this else KdbxEdit.setCustomData(this, key, value)

    private fun encodeEntry(shell: KdbxDatabase, draft: EntryEditDraft): KdbxDatabase {
        var staged = shell
            .setDraftValue(KIND, "entry")
            .setDraftValue(EXISTING, draft.existingUuid)
            .setDraftValue(GROUP, draft.groupUuid)
            .setDraftValue(BASE_MODIFIED, draft.baseModifiedUnix?.toString())
            .setDraftValue(EXPIRY, draft.fields.expiryUnix?.toString())
            .setDraftValue(CUSTOM_ICON, draft.fields.customIconUuid)
            .setDraftValue(
                ATTACHMENTS,
                // One line per attachment: "+" when its bytes are stored in the draft, "=" otherwise.
                draft.attachments.joinToString("\n") {
                    (if (it.bytes == null) "=" else "+") + it.name.encode()
                },
            )
            .setDraftValue(HISTORY_DELETES, draft.historyDeletes.joinToString(","))
            .setDraftValue(CLEAR_HISTORY, draft.clearHistory.toString())

        // A new icon is added to the draft database's own custom icon list, and its assigned uuid
        // is recorded under NEW_ICON so decode can find it.
        draft.iconPng?.let {
            val (withIcon, iconUuid) = KdbxEdit.addCustomIcon(staged, it, draft.iconName)
            staged = withIcon.setDraftValue(NEW_ICON, iconUuid)
        }
        // The stored entry has its custom icon cleared. That uuid is kept in CUSTOM_ICON instead,
        // and decode restores it, together with the expiry from EXPIRY.
        staged = KdbxEdit.createEntry(staged, staged.root.uuid, draft.fields.copy(customIconUuid = null))
        // single() assumes the fresh shell had no root entries. The base entry is added later, so
        // the edited entry is index 0.
        val entryUuid = staged.root.entries.single().uuid
        // Only attachments marked "+" carry bytes on the entry; "=" attachments exist in the draft
        // by name alone.
        draft.attachments.forEach { attachment ->
            attachment.bytes?.let { staged = KdbxEdit.addAttachment(staged, entryUuid, attachment.name, it) }
        }

        // The base version, if any, is stored as the second root entry.
        draft.base?.let { base ->
            staged = staged
                .setDraftValue(BASE_EXPIRY, base.expiryUnix?.toString())
                .setDraftValue(BASE_ICON, base.customIconUuid)
            // Added after the edited entry, so decodeEntry finds the base at index 1.
            staged = KdbxEdit.createEntry(staged, staged.root.uuid, base.copy(customIconUuid = null))
        }
        return staged
    }

    /**
     * Group drafts create no entries; every field, except a new icon image, lives in custom data.
     * The original request and the edited values use separate keys so both can be restored
     * independently.
     */
    private fun encodeGroup(shell: KdbxDatabase, draft: GroupEditDraft): KdbxDatabase {
        val request = draft.request
        val values = draft.values
        var staged = shell
            .setDraftValue(KIND, "group")
            .setDraftValue(NAME, values.name)
            .setDraftValue(NOTES, values.notes)
            .setDraftValue(ICON_STANDARD, values.iconStandard?.toString())
            .setDraftValue(SEQUENCE, values.sequence)
            .setDraftValue(ENABLE, values.enableAutoType?.toString())
            .setDraftValue(SEARCHING, values.enableSearching?.toString())
            .setDraftValue(REQUEST + "editing", request.editingUuid)
            .setDraftValue(REQUEST + "parent", request.parentUuid)
            .setDraftValue(REQUEST + "name", request.name)
            .setDraftValue(REQUEST + "notes", request.notes)
            .setDraftValue(REQUEST + "icon", request.iconId.toString())
            .setDraftValue(REQUEST + "sequence", request.defaultAutoTypeSequence)
            .setDraftValue(REQUEST + "inherited", request.inheritedAutoTypeSequence)
            .setDraftValue(REQUEST + "enable", request.enableAutoType?.toString())
            .setDraftValue(REQUEST + "customIcon", request.customIconUuid)
            .setDraftValue(REQUEST + "searching", request.enableSearching?.toString())

        values.iconPng?.let {
            val (withIcon, iconUuid) = KdbxEdit.addCustomIcon(staged, it)
            staged = withIcon.setDraftValue(NEW_ICON, iconUuid)
        }
        return staged
    }

    /**
     * Returns null when no NEW_ICON key exists or no custom icon has that uuid.
     */
    private fun KdbxDatabase.newIcon(values: Map<String, String>): CustomIconImage? =
        values[NEW_ICON]?.let { uuid ->
            customIcons().firstOrNull { it.uuid == uuid }
        }

    private fun decodeEntry(database: KdbxDatabase, values: Map<String, String>): EntryEditDraft? {
        // Without the edited entry at index 0 the draft cannot be rebuilt, and decode reports
        // Damaged.
        val edited = database.root.entries.firstOrNull() ?: return null
        // Each line is a marker plus a form-encoded name, which keeps names containing newlines on
        // one line. For example, "a b.txt" with bytes is stored as "+a+b.txt"; dropping the marker
        // and decoding gives "a b.txt" again.
        val attachments = values[ATTACHMENTS].orEmpty().lines().filter { it.isNotEmpty() }.map { line ->
            val name = line.drop(1).decode()
            val bytes = if (line[0] == '+') {
                // first{} throws if no attachment has that name, and decode turns that into
                // Damaged. With duplicate names, the first match supplies the bytes.
                database.attachmentData(edited.attachments.first { it.name == name }.ref)
                    ?: error("no data")
            } else {
                null
            }
            DraftAttachment(name, bytes)
        }
        val newIcon = database.newIcon(values)
        // The base is present only if encode wrote a second root entry. Its expiry and icon come
        // from custom data, just as they do for the edited fields.
        val base = database.root.entries.getOrNull(1)?.let {
            EntryDraft.of(it).copy(
                expiryUnix = values[BASE_EXPIRY]?.toLongOrNull(),
                customIconUuid = values[BASE_ICON],
            )
        }
        // historyDeletes "3,7" yields [3, 7], while an absent or empty value yields an empty list.
        // clearHistory is true only when the stored text is "true", ignoring case.
        return EntryEditDraft(
            existingUuid = values[EXISTING],
            groupUuid = values[GROUP],
            baseModifiedUnix = values[BASE_MODIFIED]?.toLongOrNull(),
            fields = EntryDraft.of(edited).copy(
                expiryUnix = values[EXPIRY]?.toLongOrNull(),
                customIconUuid = values[CUSTOM_ICON],
            ),
            attachments = attachments,
            iconPng = newIcon?.data,
            iconName = newIcon?.name.orEmpty(),
            historyDeletes = values[HISTORY_DELETES].orEmpty()
                .split(",").mapNotNull(String::toIntOrNull),
            clearHistory = values[CLEAR_HISTORY].toBoolean(),
            base = base,
        )
    }

    /**
     * Missing strings become empty, and a missing or non-numeric icon id becomes 0. Booleans parse
     * strictly, so anything other than "true" or "false" becomes null.
     */
    private fun decodeGroup(database: KdbxDatabase, values: Map<String, String>) = GroupEditDraft(
        request = GroupDraftRequest(
            editingUuid = values[REQUEST + "editing"],
            parentUuid = values[REQUEST + "parent"],
            name = values[REQUEST + "name"].orEmpty(),
            notes = values[REQUEST + "notes"].orEmpty(),
            iconId = values[REQUEST + "icon"]?.toIntOrNull() ?: 0,
            defaultAutoTypeSequence = values[REQUEST + "sequence"].orEmpty(),
            inheritedAutoTypeSequence = values[REQUEST + "inherited"].orEmpty(),
            enableAutoType = values[REQUEST + "enable"]?.toBooleanStrictOrNull(),
            customIconUuid = values[REQUEST + "customIcon"],
            enableSearching = values[REQUEST + "searching"]?.toBooleanStrictOrNull(),
        ),
        values = GroupEditValues(
            name = values[NAME].orEmpty(),
            notes = values[NOTES].orEmpty(),
            iconStandard = values[ICON_STANDARD]?.toIntOrNull(),
            iconPng = database.newIcon(values)?.data,
            sequence = values[SEQUENCE].orEmpty(),
            enableAutoType = values[ENABLE]?.toBooleanStrictOrNull(),
            enableSearching = values[SEARCHING]?.toBooleanStrictOrNull(),
        ),
    )

    /**
     * Form encoding turns spaces into "+", which decode reverses. It uses the same charset as
     * decode.
     */
    private fun String.encode(): String = URLEncoder.encode(this, Charsets.UTF_8)

    private fun String.decode(): String = URLDecoder.decode(this, Charsets.UTF_8)

    /**
     * Every key shares the "llaves.draft." prefix inside the draft's meta custom data.
     */
    private const val KIND = "llaves.draft.kind"
    private const val SAVED_AT = "llaves.draft.savedAt"
    private const val EXISTING = "llaves.draft.existing"
    private const val GROUP = "llaves.draft.group"
    private const val BASE_MODIFIED = "llaves.draft.baseModified"
    private const val EXPIRY = "llaves.draft.expiry"
    private const val BASE_EXPIRY = "llaves.draft.baseExpiry"
    private const val BASE_ICON = "llaves.draft.baseIcon"
    private const val CUSTOM_ICON = "llaves.draft.customIcon"
    private const val ATTACHMENTS = "llaves.draft.attachments"
    private const val NEW_ICON = "llaves.draft.newIcon"
    private const val HISTORY_DELETES = "llaves.draft.historyDeletes"
    private const val CLEAR_HISTORY = "llaves.draft.clearHistory"
    private const val NAME = "llaves.draft.name"
    private const val NOTES = "llaves.draft.notes"
    private const val ICON_STANDARD = "llaves.draft.iconStandard"
    private const val SEQUENCE = "llaves.draft.sequence"
    private const val ENABLE = "llaves.draft.enableAutoType"
    private const val SEARCHING = "llaves.draft.enableSearching"
    /**
     * A prefix, not a full key; the group request fields append a suffix to it.
     */
    private const val REQUEST = "llaves.draft.request."
}
