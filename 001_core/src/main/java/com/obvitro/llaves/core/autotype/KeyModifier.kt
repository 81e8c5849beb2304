package com.obvitro.llaves.core.autotype

/** A modifier flag in an auto-type sequence (`+`, `^`, `%`, `#`). */
enum class KeyModifier { SHIFT, CTRL, ALT, META }
