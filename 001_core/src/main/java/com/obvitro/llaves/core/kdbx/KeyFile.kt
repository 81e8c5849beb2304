/*
 * Turns key file bytes into the 32-byte key part by trying formats in a fixed order: XML key file,
 * then a raw 32-byte file, then 64 hex characters, and finally SHA-256 of the whole file.
 * readKeyFile reports a damaged XML checksum as a result value, and keyFileKey turns that into an
 * exception. xmlKeyFileKey returns NotXml for anything it cannot parse or decode, which lets
 * readKeyFile fall through to the other formats.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.constantTimeEquals
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.util.hexToBytes
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Reads a KDBX key file and returns the 32 bytes of key material that join the
 * composite key. Four formats are accepted:
 *  - XML key file: `<KeyFile>` with `<Key><Data>`.
 *     With `Data Hash` attribute the data is hex and the first 4 bytes must equal the
 *     first 4 bytes of SHA-256(key). Without it, base64.
 *  - exactly 32 bytes → used as-is.
 *  - 64 characters of hexadecimal → hex-decoded.
 *  - anything else → SHA-256 of the file's raw bytes.
 */
fun keyFileKey(bytes: ByteArray): ByteArray = when (val result = readKeyFile(bytes)) {
    is KeyFileResult.Key -> result.key
    is KeyFileResult.Invalid -> throw IllegalArgumentException(result.reason)
}

/** Like [keyFileKey], but returns an XML key file whose hex checksum does not
 * match as [KeyFileResult.Invalid] instead of throwing. Every other file yields
 * key material, so `Invalid` only occurs for a damaged XML key file. */
internal fun readKeyFile(bytes: ByteArray): KeyFileResult {
    // XML is tried first, so only a file that fails as XML reaches the size-based checks.
    when (val xml = xmlKeyFileKey(bytes)) {
        is XmlKey.Parsed -> return KeyFileResult.Key(xml.key)
        XmlKey.BadChecksum -> return KeyFileResult.Invalid("key file checksum mismatch (the file is damaged)")
        XmlKey.NotXml -> Unit
    }
    // Copied so the returned key does not share the caller's array.
    if (bytes.size == 32) return KeyFileResult.Key(bytes.copyOf())

    asHex64(bytes)?.let { return KeyFileResult.Key(it) }

    // Fallback for any other size or content, including an empty file, whose bytes are hashed.
    return KeyFileResult.Key(sha256(bytes))
}

@OptIn(ExperimentalEncodingApi::class)
private fun xmlKeyFileKey(bytes: ByteArray): XmlKey {
    val text = bytes.decodeToString()
    // A cheap text check that skips the full parse for binary or plain files.
    if (!text.trimStart().startsWith("<") || !text.contains("<KeyFile")) return XmlKey.NotXml
    val root = runCatching { parseXml(bytes) }.getOrNull() ?: return XmlKey.NotXml
    val dataNode = root.child("Key")?.child("Data") ?: return XmlKey.NotXml
    val data = dataNode.text.filterNot { it.isWhitespace() }
    val hash = dataNode.attr("Hash")?.trim()
    // Data that fails to decode as hex or base64 gives NotXml, so the file falls through to the
    // other formats instead of being rejected.
    val key = runCatching {
        if (hash != null) data.hexToBytes()
        else Base64.Default.decode(data)
    }.getOrNull() ?: return XmlKey.NotXml
    if (hash != null) {
        // The checksum is the first 4 bytes of SHA-256 of the decoded key, so the Hash attribute
        // holds 8 hex digits.
        val expected = sha256(key).copyOfRange(0, 4)
        val actual = runCatching { hash.hexToBytes() }.getOrNull()
        // A Hash attribute that is not valid hex also counts as a mismatch.
        if (actual == null || !constantTimeEquals(expected, actual)) return XmlKey.BadChecksum
    }
    return XmlKey.Parsed(key)
}

private fun asHex64(bytes: ByteArray): ByteArray? {
    if (bytes.size != 64) return null
    val text = bytes.decodeToString()
    // Only ASCII hex digits pass, so 64 characters decode to exactly 32 bytes.
    if (!text.all { it in "0123456789abcdefABCDEF" }) return null
    return text.hexToBytes()
}
