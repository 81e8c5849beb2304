package com.obvitro.llaves.core.model

/** A window + keystroke-sequence association. */
data class AutoTypeAssociation(
    val window: String,
    val sequence: String,
    val app: String = "",
    val icon: String = "",
    val restriction: ProgramRestriction = ProgramRestriction.ANY,
    val program: String = "",
)
