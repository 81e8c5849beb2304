package com.obvitro.llaves.core.search

/**
 * Coarse quality band for one entry. An entry is “flagged” (surfaced in the report) when
 * its quality is [HealthQuality.WEAK] or worse.
 */
enum class HealthQuality { BAD, POOR, WEAK, GOOD, EXCELLENT }
