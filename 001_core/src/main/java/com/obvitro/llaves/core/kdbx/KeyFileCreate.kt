/*
 * Builds a .keyx key file as UTF-8 XML bytes from a 32-byte key, generating a random key by
 * default. The result is returned as bytes and nothing is stored.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.secureRandomBytes
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.util.toHex

/**
 * Key-file creation for the "database AND key file" composite.
 *
 * Writes the `.keyx` XML v2.0 format: the 32-byte key as uppercase hex in
 * lines of 32 digits, grouped by 8, with a `Hash` attribute holding the
 * first 4 bytes of SHA-256(key) so a corrupt file can be detected on open.
 */
public object KeyFileCreate {
    /** The file extension of key files written here. */
    public const val EXTENSION: String = "keyx"

    /** Serializes a fresh (or provided) 32-byte key as a `.keyx` v2.0 XML file. */
    public fun keyx(key: ByteArray = secureRandomBytes(32)): ByteArray {
        // Any other size throws IllegalArgumentException. The 64 hex digits split into two lines
        // of 32, each shown as four space-separated groups of 8 and indented 12 spaces.
        require(key.size == 32) { "a key file holds 32 bytes" }
        val hex = key.toHex().uppercase()
        val body = hex.chunked(32).joinToString("\n") { line ->
            "            " + line.chunked(8).joinToString(" ")
        }
        // The Hash attribute is the first 4 digest bytes, which gives 8 uppercase hex digits.
        val prefix = sha256(key).copyOfRange(0, 4).toHex().uppercase()
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            append("<KeyFile>\n")
            append("    <Meta>\n        <Version>2.0</Version>\n    </Meta>\n")
            append("    <Key>\n")
            append("        <Data Hash=\"").append(prefix).append("\">\n")
            append(body).append("\n")
            append("        </Data>\n")
            append("    </Key>\n")
            append("</KeyFile>\n")
        }.encodeToByteArray()
    }
}
