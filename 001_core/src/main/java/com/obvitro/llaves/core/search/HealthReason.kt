package com.obvitro.llaves.core.search

/** Why an entry was flagged. */
enum class HealthReason { VERY_WEAK, WEAK, REUSED, EXPIRED, EXPIRES_SOON }
