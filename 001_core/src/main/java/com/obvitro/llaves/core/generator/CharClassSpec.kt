/*
 * Holds the settings CharClassGenerator reads; the defaults, 32 characters from the letter and
 * digit classes with look-alikes removed and one per group, pass isValid.
 */
package com.obvitro.llaves.core.generator

/**
 * The class-based password generator settings: the classes, the look-alike
 * exclusions, one-of-every-group, custom additions, exclusions.
 * [CharClassGenerator] assembles + shuffles it.
 */
data class CharClassSpec(
    val length: Int = DEFAULT_LENGTH,
    val classes: Set<CharClass> = CharClass.DEFAULT,
    val excludeLookAlike: Boolean = true,
    val everyGroup: Boolean = true,
    val custom: String = "",
    val excluded: String = "",
) {
    companion object {
        const val DEFAULT_LENGTH = 32
    }
}
