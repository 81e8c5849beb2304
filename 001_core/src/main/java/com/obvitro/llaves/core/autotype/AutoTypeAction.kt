/*
 * Models an auto-type sequence as a closed set of steps: typing text, pressing one key or
 * character with modifiers, pausing, clearing the active field and picking characters, so a `when`
 * over them can be exhaustive.
 */
package com.obvitro.llaves.core.autotype

/**
 * One action in an auto-type sequence.
 */
sealed interface AutoTypeAction {

    /**
     * Type [text].
     */
    data class TypeText(val text: String) : AutoTypeAction {
        // Never print the content, only its length.
        override fun toString(): String = "TypeText(${text.length} chars)"
    }

    /**
     * Press a named key or a single character. Exactly one of [key] / [char] is
     * set.
     */
    data class PressKey(
        val key: SpecialKey? = null,
        val char: Char? = null,
        val modifiers: Set<KeyModifier> = emptySet(),
    ) : AutoTypeAction {
        init {
            // The xor accepts only one non-null value, so `PressKey(char = 'a')` passes, while
            // both null or both set throw IllegalArgumentException at construction.
            require((key != null) xor (char != null)) { "PressKey takes exactly one of key or char" }
        }
    }

    /**
     * Pause for [millis]; [perKeystroke] marks a per-keystroke delay.
     */
    data class Delay(
        val millis: Int,
        val perKeystroke: Boolean,
    ) : AutoTypeAction

    /** Clear the active field. */
    data object ClearField : AutoTypeAction

    /** Pick characters. */
    data object PickChars : AutoTypeAction
}
