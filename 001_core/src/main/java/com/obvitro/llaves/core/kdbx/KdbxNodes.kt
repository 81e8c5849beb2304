/*
 * Builds fresh XML nodes for writing KDBX documents: plain elements, random base64 uuids, and time
 * values. Times are KDBX seconds since year 1, made by adding SECONDS_YEAR1_TO_UNIX to Unix
 * seconds from KdbxClock. For example, Unix 0 becomes 62,135,596,800. timesNode uses these helpers
 * to stamp a complete `<Times>` block for a new group or entry.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.secureRandomBytes
import kotlin.io.encoding.Base64

// --- Shared KDBX write helpers ---

/** Node constructor with empty attributes. */
internal fun element(
    name: String,
    text: String = "",
    children: MutableList<XmlNode> = mutableListOf(),
): XmlNode = XmlNode(name, hashMapOf(), children, text)

/** Seconds from year 1 to the Unix epoch. */
internal const val SECONDS_YEAR1_TO_UNIX: Long = 62_135_596_800L

// All-zero UUID in KDBX base64.
internal val ZERO_UUID_BASE64: String =
    Base64.Default
        .encode(ByteArray(16))

/** Converts Unix epoch seconds into a KDBX `DateTime` (seconds since year 1). */
internal fun kdbxTime(unixSeconds: Long): String = encodeKdbxTime(unixSeconds + SECONDS_YEAR1_TO_UNIX)

/** The current time in KDBX `DateTime` form. */
internal fun nowKdbxTime(): String = kdbxTime(KdbxClock.nowSeconds())

/** A fresh random UUID, base64-encoded as KDBX stores uuids. */
internal fun newUuid(): String =
    Base64.Default
        .encode(secureRandomBytes(16))

/** A full `<Times>` block stamping the current time on every time field of a fresh object. */
internal fun timesNode(): XmlNode {
    // The clock is read once so that every time field in the block carries the same value.
    val now = nowKdbxTime()
    // ExpiryTime is set but Expires is "False", so the object never expires. UsageCount starts at
    // "0".
    return element(
        "Times",
        children =
            mutableListOf(
                element("CreationTime", now),
                element("LastModificationTime", now),
                element("LastAccessTime", now),
                element("ExpiryTime", now),
                element("Expires", "False"),
                element("UsageCount", "0"),
                element("LocationChanged", now),
            ),
    )
}
