package com.obvitro.llaves.core.generator

/** Specification for a generated password. */
data class PasswordSpec(
    val length: Int = 20,
    val lowercase: Boolean = true,
    val uppercase: Boolean = true,
    val digits: Boolean = true,
    val symbols: Boolean = true,
    val avoidAmbiguous: Boolean = false,
)
