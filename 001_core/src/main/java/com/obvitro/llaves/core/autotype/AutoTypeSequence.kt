/*
 * Turns a template string into an ordered list of AutoTypeAction values in one left-to-right pass.
 * parse first rewrites the literal-brace forms into LEFTBRACE/RIGHTBRACE tokens. A fresh Parser
 * then walks the text and recurses into parenthesised groups, passing the pending modifiers down
 * as the group's base set. Unmodified characters collect in a shared buffer. That buffer becomes a
 * single TypeText whenever another action is added, or when finish is called, so finish must come
 * last to keep the trailing text.
 */
package com.obvitro.llaves.core.autotype

/**
 * Compiles an Auto-Type sequence template like `{USERNAME}{TAB}{PASSWORD}{ENTER}` into an
 * executable [AutoTypeAction] list.
 *
 * Grammar:
 *  - bare text types literally; `\` escapes the next character;
 *  - `{TOKEN}` is a key press, a char key or a placeholder (key tokens optionally repeated:
 *    `{TAB 2}`), `{DELAY n}` / `{DELAY=n}` a pause in milliseconds, `{CLEARFIELD}` /
 *    `{PICKCHARS}` control actions;
 *  - `+ ^ % #` add shift / ctrl / alt / meta to the next item; several may be combined;
 *  - `(…)` applies the pending modifiers to its whole content;
 *  - `{{}` and `{}}` are literal braces.
 *
 * Unknown placeholders and unmatched braces are typed literally.
 */
object AutoTypeSequence {

    /** Key-repeat guard: `{TAB 9999}` cannot flood the injection pipeline. */
    const val MAX_REPEAT: Int = 100

    /** Longest honoured `{DELAY n}`. */
    const val MAX_DELAY_MILLIS: Int = 10_000

    fun parse(sequence: String, ctx: AutoTypeResolveContext): List<AutoTypeAction> {
        // This rewrite must happen before parsing: left as-is, `{{}` would look to matchBrace like
        // a nested brace that never closes.
        val normalized = sequence.replace("{{}", "{LEFTBRACE}").replace("{}}", "{RIGHTBRACE}")
        val parser = Parser(ctx)
        parser.process(normalized, baseMods = emptySet())
        return parser.finish()
    }

    /**
     * A Parser keeps its output and text buffer across calls, so parse creates a new one for each
     * sequence.
     */
    private class Parser(private val ctx: AutoTypeResolveContext) {
        private val actions = mutableListOf<AutoTypeAction>()
        /**
         * Holds the current run of unmodified text that is not yet an action; only flushLiteral
         * turns it into a TypeText and empties it.
         */
        private val literal = StringBuilder()

        fun finish(): List<AutoTypeAction> {
            flushLiteral()
            return actions
        }

        /**
         * A group's baseMods apply to every item inside it, while modifiers written inside the
         * group add only to the next item there; for example `^(ab)` gives PressKey('a', CTRL)
         * then PressKey('b', CTRL).
         */
        fun process(text: String, baseMods: Set<KeyModifier>) {
            val pending = mutableSetOf<KeyModifier>()
            // Pending modifiers apply to the next item only: mods() hands them out and clears them.
            fun mods() = (baseMods + pending).also { pending.clear() }
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    // A lone backslash at the very end fails the length check and reaches the else
                    // branch, so it is typed as itself.
                    c == '\\' && i + 1 < text.length -> {
                        emitText(text[i + 1].toString(), mods()); i += 2
                    }
                    // Modifier characters accumulate in a set, so `+^x` presses x with SHIFT and
                    // CTRL, and a repeated `++` counts once.
                    c in MODIFIER_CHARS -> { pending.add(modifierFor(c)); i++ }
                    c == '(' -> {
                        // matchParen returns text.length when no `)` closes the group, so an
                        // unclosed group runs to the end of the text.
                        val end = matchParen(text, i)
                        process(text.substring(i + 1, end), mods())
                        i = end + 1
                    }
                    c == '{' -> i = consumeToken(text, i, mods())
                    else -> { emitText(c.toString(), mods()); i++ }
                }
            }
        }

        /** Consumes a `{…}` starting at [open]; returns the index after the closing brace. */
        private fun consumeToken(text: String, open: Int, mods: Set<KeyModifier>): Int {
            val close = matchBrace(text, open)
            // With no closing brace only the `{` is typed, and scanning resumes right after it, so
            // the remaining characters are parsed normally.
            if (close < 0) {
                emitText("{", mods)
                return open + 1
            }
            emitToken(text.substring(open + 1, close), mods)
            return close + 1
        }

        private fun emitToken(raw: String, mods: Set<KeyModifier>) {
            // Matching is case-insensitive and ignores surrounding spaces, but the original-case
            // token is what reaches placeholder resolution and the literal fallback.
            val token = raw.trim()
            val upper = token.uppercase()
            when {
                // Both DELAY spellings produce a Delay clamped to 0..MAX_DELAY_MILLIS, with perKeystroke
                // recording which spelling was used; modifiers are ignored, and a non-numeric
                // value such as `{DELAY abc}` gives 0.
                upper.startsWith("DELAY=") ->
                    add(AutoTypeAction.Delay(upper.removePrefix("DELAY=").delayMillis(), perKeystroke = true))
                upper.startsWith("DELAY ") ->
                    add(AutoTypeAction.Delay(upper.removePrefix("DELAY ").delayMillis(), perKeystroke = false))
                upper == "CLEARFIELD" -> add(AutoTypeAction.ClearField)
                upper == "PICKCHARS" -> add(AutoTypeAction.PickChars)
                upper == "LEFTBRACE" -> emitText("{", mods)
                upper == "RIGHTBRACE" -> emitText("}", mods)
                // Single-character tokens such as `{+}` or `{(}` type that character, which lets a
                // sequence produce characters that would otherwise act as syntax.
                token.length == 1 && token[0] in LITERAL_TOKENS -> emitText(token, mods)
                else -> emitKeyOrPlaceholder(token, upper, mods)
            }
        }

        private fun emitKeyOrPlaceholder(token: String, upper: String, mods: Set<KeyModifier>) {
            // Lookups run in order: repeat form, special key, character key, then placeholder.
            // Repeats are clamped to 0..MAX_REPEAT, so `{TAB 9999}` yields 100 presses and `{TAB
            // -1}` yields none.
            asRepeat(token, upper)?.let { (key, repeat) ->
                repeat(repeat.coerceIn(0, MAX_REPEAT)) { add(key.copy(modifiers = mods)) }
                return
            }
            specialKeyFor(upper)?.let { add(AutoTypeAction.PressKey(key = it, modifiers = mods)); return }
            charKeyFor(upper)?.let { emitText(it.toString(), mods); return }
            val resolved = AutoTypePlaceholders.resolve(token, ctx)
            // An unresolved name is typed back wrapped in braces, so `{FOO}` appears literally as
            // `{FOO}`.
            if (resolved != null) emitText(resolved, mods) else emitText("{$token}", mods)
        }

        /** `{TAB 2}`-style repeats: a key/char token followed by a space and an integer count. */
        private fun asRepeat(token: String, upper: String): Pair<AutoTypeAction.PressKey, Int>? {
            // Example `TAB 2`: space is 3 and count is 2, and TAB maps to a special key, giving
            // PressKey(TAB) paired with 2. `x 3` repeats the char x. A non-integer count, or an
            // unknown multi-character part, returns null and the token goes on to the other
            // lookups.
            val space = token.indexOf(' ')
            if (space <= 0) return null
            val count = token.substring(space + 1).trim().toIntOrNull() ?: return null
            val part = token.substring(0, space)
            val partUpper = part.uppercase()
            val key = specialKeyFor(partUpper)
            val press = when {
                key != null -> AutoTypeAction.PressKey(key = key)
                else -> AutoTypeAction.PressKey(char = charKeyFor(partUpper) ?: part.singleOrNull() ?: return null)
            }
            return press to count
        }

        /** Plain text accumulates into one [AutoTypeAction.TypeText]; modified runs emit per char. */
        private fun emitText(text: String, mods: Set<KeyModifier>) {
            // Modified text cannot be sent as TypeText, so each character becomes its own PressKey
            // carrying the modifiers; `ab{TAB}c` gives TypeText(ab), PressKey(TAB), TypeText(c).
            if (mods.isEmpty()) {
                literal.append(text)
            } else {
                for (c in text) add(AutoTypeAction.PressKey(char = c, modifiers = mods))
            }
        }

        private fun add(action: AutoTypeAction) {
            // Flushing first keeps buffered text ahead of the new action, so the output order
            // matches the template order.
            flushLiteral()
            actions.add(action)
        }

        private fun flushLiteral() {
            if (literal.isNotEmpty()) {
                actions.add(AutoTypeAction.TypeText(literal.toString()))
                literal.clear()
            }
        }
    }

    private fun String.delayMillis(): Int = (trim().toIntOrNull() ?: 0).coerceIn(0, MAX_DELAY_MILLIS)

    private fun modifierFor(c: Char): KeyModifier = when (c) {
        '+' -> KeyModifier.SHIFT
        '^' -> KeyModifier.CTRL
        '%' -> KeyModifier.ALT
        else -> KeyModifier.META
    }

    private fun matchParen(text: String, open: Int): Int {
        // Counts depth from the opening paren, skipping escaped characters and `{…}` tokens, so in
        // `(a(b)\){)}c)` it returns the index of the final `)`.
        var depth = 0
        var i = open
        while (i < text.length) {
            when (text[i]) {
                '\\' -> i++
                '{' -> i = matchBrace(text, i).takeIf { it >= 0 } ?: i
                '(' -> depth++
                ')' -> if (--depth == 0) return i
            }
            i++
        }
        return text.length
    }

    internal fun matchBrace(text: String, open: Int): Int {
        // Counts depth from the opening brace so nested braces pair up: in `{a{b}c}` it returns
        // the index of the final `}`, and it returns -1 when depth never gets back to zero.
        var depth = 0
        for (i in open until text.length) {
            when (text[i]) {
                '{' -> depth++
                '}' -> if (--depth == 0) return i
            }
        }
        return -1
    }

    private val MODIFIER_CHARS = setOf('+', '^', '%', '#')
    private const val LITERAL_TOKENS = "+%^~#()[]"

    private fun specialKeyFor(upper: String): SpecialKey? = when (upper) {
        "TAB" -> SpecialKey.TAB
        "ENTER", "RETURN" -> SpecialKey.ENTER
        "ESCAPE", "ESC" -> SpecialKey.ESCAPE
        "BACKSPACE", "BKSP", "BS" -> SpecialKey.BACKSPACE
        "DELETE", "DEL" -> SpecialKey.DELETE
        "INSERT", "INS" -> SpecialKey.INSERT
        "HOME" -> SpecialKey.HOME
        "END" -> SpecialKey.END
        "PGUP" -> SpecialKey.PAGE_UP
        "PGDN", "PGDOWN" -> SpecialKey.PAGE_DOWN
        "UP" -> SpecialKey.UP
        "DOWN" -> SpecialKey.DOWN
        "LEFT" -> SpecialKey.LEFT
        "RIGHT" -> SpecialKey.RIGHT
        "SPACE" -> SpecialKey.SPACE
        "WIN", "LWIN", "RWIN" -> SpecialKey.WIN
        "APPS" -> SpecialKey.APPS
        "CAPSLOCK" -> SpecialKey.CAPS_LOCK
        "NUMLOCK" -> SpecialKey.NUM_LOCK
        "SCROLLLOCK" -> SpecialKey.SCROLL_LOCK
        "PTRSC" -> SpecialKey.PRINT_SCREEN
        "BREAK" -> SpecialKey.PAUSE
        "HELP" -> SpecialKey.HELP
        else -> if (upper.startsWith("F")) runCatching { SpecialKey.valueOf(upper) }.getOrNull() else null
    }

    private fun charKeyFor(upper: String): Char? = when (upper) {
        "ADD" -> '+'
        "SUBTRACT" -> '-'
        "MULTIPLY" -> '*'
        "DIVIDE" -> '/'
        "LEFTPAREN" -> '('
        "RIGHTPAREN" -> ')'
        else -> if (upper.length == 7 && upper.startsWith("NUMPAD") && upper[6].isDigit()) upper[6] else null
    }
}
