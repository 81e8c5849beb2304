/*
 * Calendar fields of a Unix-seconds value read as UTC wall-clock time, and the ISO-8601 UTC text
 * built from them. Callers that want local time add their offset to the seconds first.
 */
package com.obvitro.llaves.core.util

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale

/** Wall-clock fields; [month] runs 1–12. */
data class CivilTime(val year: Int, val month: Int, val day: Int, val hour: Int, val minute: Int, val second: Int)

/** Reads [seconds] (Unix, already offset if local time is wanted) as UTC; negative values give dates before 1970. */
fun civilFromEpoch(seconds: Long): CivilTime {
    val t = LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC)
    return CivilTime(t.year, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second)
}

/** `yyyy-MM-ddTHH:mm:ssZ` for Unix seconds. */
fun isoUtc(unixSeconds: Long): String = civilFromEpoch(unixSeconds).run {
    "%04d-%02d-%02dT%02d:%02d:%02dZ".format(Locale.ROOT, year, month, day, hour, minute, second)
}
