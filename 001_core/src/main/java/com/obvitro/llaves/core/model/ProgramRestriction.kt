package com.obvitro.llaves.core.model

/**
 * Which programs an entry may be used in.
 */
enum class ProgramRestriction {
    /** Any program. */
    ANY,

    /** Web browsers only. */
    BROWSER,

    /** Only the chosen programs. */
    ONLY,
}
