/*
 * Rewrites the ISO-8601 time text in a KDBX 3.1 XML tree into the encoded KDBX 4 form. upgrade
 * walks the tree depth-first and touches only leaf nodes whose names are in TIME_ELEMENTS.
 * isoToYearOneSeconds matches the regex, range-checks the fields, counts days with daysFromCivil,
 * subtracts the zone offset and shifts to year-one seconds; encodeKdbxTime then writes the new
 * text.
 */
package com.obvitro.llaves.core.kdbx

/**
 * Upgrades a KDBX 3.1 XML document's times to KDBX 4's encoded form, in place, before the model is
 * built. KDBX 3 stores times as ISO-8601 strings (`2026-01-15T12:00:00Z`, sometimes fractional,
 * sometimes with a numeric offset). Unparseable times are left untouched.
 *
 * Only childless XML *elements* named like time fields are converted — attributes and custom string
 * values that merely look like a date are left alone.
 */
internal object Kdbx3Times {

  private val TIME_ELEMENTS =
    setOf(
      "CreationTime",
      "LastModificationTime",
      "LastAccessTime",
      "ExpiryTime",
      "LocationChanged",
      "DeletionTime",
      "DatabaseNameChanged",
      "DatabaseDescriptionChanged",
      "DefaultUserNameChanged",
      "MasterKeyChanged",
      "RecycleBinChanged",
      "EntryTemplatesGroupChanged",
      "SettingsChanged",
    )

  fun upgrade(node: XmlNode) {
    if (node.children.isEmpty() && node.name in TIME_ELEMENTS) {
      isoToYearOneSeconds(node.text)?.let { node.text = encodeKdbxTime(it) }
    }
    for (child in node.children) upgrade(child)
  }

  /** Parses an ISO-8601 time to KeePass time (seconds since year 1), or null if unparseable. */
  fun isoToYearOneSeconds(text: String): Long? {
    val m = ISO.matchEntire(text.trim()) ?: return null
    val (year, month, day, hh, mm, ss) = m.destructured
    val mo = month.toInt()
    val da = day.toInt()
    // Each field is only range-checked, so any day from 1 to 31 passes in any month, and a second
    // value of 60 is accepted. The fraction group is ignored.
    if (mo !in 1..12 || da !in 1..31 || hh.toInt() > 23 || mm.toInt() > 59 || ss.toInt() > 60) return null

    val civilDays = daysFromCivil(year.toLong(), mo, da)
    // For 1970-01-01T00:00:00Z, civilDays is 0 and epoch is 0, so the result is 62,135,596,800.
    var epoch = civilDays * 86400 + hh.toLong() * 3600 + mm.toLong() * 60 + ss.toInt()
    // Subtracting the offset gives UTC. With +02:00 the offset is 7200, so 12:00+02:00 becomes
    // 10:00 UTC.
    epoch -= offsetSeconds(m.groupValues[8])
    return epoch + SECONDS_YEAR1_TO_UNIX // Unix seconds → seconds since year 1
  }

  private fun offsetSeconds(zone: String): Long {
    if (zone.isEmpty() || zone == "Z") return 0
    val sign = if (zone[0] == '-') -1 else 1
    // The colon is optional, so +0530 and +05:30 both give the digits 0530, which yields 5×3600 +
    // 30×60 = 19800.
    val digits = zone.substring(1).replace(":", "")
    val hh = digits.substring(0, 2).toLong()
    val mi = digits.substring(2, 4).toLong()
    return sign * (hh * 3600 + mi * 60)
  }

  /** Days since 1970-01-01 for a proleptic Gregorian date. */
  private fun daysFromCivil(yIn: Long, m: Int, d: Int): Long {
    // January and February count toward the previous year, so a leap day falls at the end of the
    // counted year.
    val y = if (m <= 2) yIn - 1 else yIn
    val era = (if (y >= 0) y else y - 399) / 400
    val yoe = y - era * 400
    val doy = (153 * (m + (if (m > 2) -3 else 9)) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    return era * 146097 + doe - 719468
  }

  // groups: 1=year 2=month 3=day 4=hour 5=minute 6=second 7=fraction(optional) 8=offset(optional)
  private val ISO =
    Regex(
      """^(-?\d{4,})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(\.\d+)?(Z|[+-]\d{2}:?\d{2})?$""",
    )
}
