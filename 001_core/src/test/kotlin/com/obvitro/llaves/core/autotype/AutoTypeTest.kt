/*
 * Exercises the auto-type pipeline end to end: AutoTypeSequence.parse turns a sequence into typed
 * actions, AutoTypePlaceholders.expandText fills in placeholders, AutoTypeMatcher.sequenceFor
 * picks a sequence for a window title and program, and suggestPattern derives a title pattern.
 * Each call resolves against an AutoTypeResolveContext. The shared fixture is one entry and a
 * context with a fixed clock, a database directory and a reference lookup whose output shows
 * exactly which arguments it received.
 */
package com.obvitro.llaves.core.autotype

import com.obvitro.llaves.core.autotype.AutoTypeAction.Delay
import com.obvitro.llaves.core.autotype.AutoTypeAction.PressKey
import com.obvitro.llaves.core.autotype.AutoTypeAction.TypeText
import com.obvitro.llaves.core.autotype.KeyModifier.ALT
import com.obvitro.llaves.core.autotype.KeyModifier.CTRL
import com.obvitro.llaves.core.autotype.KeyModifier.SHIFT
import com.obvitro.llaves.core.model.AutoTypeAssociation
import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryAutoType
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.ProgramRestriction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AutoTypeTest {
    private fun entry(vararg f: Pair<String, String>, autoType: EntryAutoType? = null) =
        Entry("e1", 0, f.map { EntryField(it.first, it.second, false) }, autoType = autoType)

    /**
     * The password's braces check that field values are typed literally and not expanded again.
     * The URL has userinfo, a port, a path, a query and a fragment, so every URL part has a value
     * to return. The otp field drives {TOTP} at the fixed clock.
     */
    private val bank = entry(
        "Title" to "Bank", "UserName" to "bob", "Password" to "p{w}", "PIN" to "12",
        "URL" to "https://u:pw@www.bank.com:8443/a?q=1#f",
        "otp" to "otpauth://totp/x?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8",
    )
    /**
     * refLookup joins its three arguments, so a resolved reference shows its parts, e.g.
     * {REF:u@t:{TITLE}} gives "UTBank". The lookup receives the letters uppercased and the inner
     * placeholder already expanded.
     */
    private val ctx = AutoTypeResolveContext(bank, nowUnixSeconds = 59, dbDir = "/v", refLookup = { f, s, t -> "$f$s$t" })
    private fun parse(seq: String, c: AutoTypeResolveContext = ctx) = AutoTypeSequence.parse(seq, c)

    @Test
    fun sequenceParsesIntoActions() {
        assertEquals(
            listOf(TypeText("bob"), PressKey(SpecialKey.TAB), TypeText("p{w}"), PressKey(SpecialKey.ENTER)),
            parse(AutoTypeMatcher.ROOT_SEQUENCE),
        )
        // Modifiers apply to the next item, or to a whole group; modified text goes key by key.
        assertEquals(
            listOf(PressKey(char = 'a', modifiers = setOf(CTRL)), PressKey(char = 'b', modifiers = setOf(CTRL)), PressKey(char = 'x', modifiers = setOf(SHIFT, ALT))),
            parse("^(ab)+%x"),
        )
        // A group ends at its own `)`: nested groups, `\)` and `{)}` inside keep the group's modifiers.
        assertEquals(
            "ab))c".map { PressKey(char = it, modifiers = setOf(CTRL)) } + TypeText("d"),
            parse("^(a(b)\\){)}c)d"),
        )
        // Repeats and delays are clamped; {DELAY=n} marks a per-keystroke delay.
        assertEquals(listOf<AutoTypeAction>(TypeText("a")) + List(3) { PressKey(SpecialKey.TAB) } + PressKey(char = 'x') + PressKey(char = 'x') + TypeText("b"), parse("a{TAB 3}{x 2}b"))
        // Nine thousand nine hundred ninety-nine tab presses are clamped to 100 actions.
        assertEquals(100, parse("{tab 9999}").size)
        assertEquals(
            listOf(Delay(50, false), Delay(20, true), Delay(10_000, false), Delay(0, false)),
            parse("{DELAY 50}{delay=20}{DELAY 99999}{DELAY abc}"),
        )
        // Literal braces, escapes, unknown tokens and an unclosed brace are typed as text.
        assertEquals(listOf(TypeText("{x}+%{NOPE}{")), parse("{{}x{}}{+}\\%{NOPE}{"))
        // Control tokens become their own actions, while the numpad key, the field and the 8-digit
        // code at second 59 merge into one TypeText.
        assertEquals(
            listOf(AutoTypeAction.ClearField, AutoTypeAction.PickChars, PressKey(SpecialKey.F5, modifiers = setOf(ALT)), TypeText("7" + "12" + "94287082")),
            parse("{CLEARFIELD}{PICKCHARS}%{F5}{NUMPAD7}{S:PIN}{TOTP}"),
        )
    }

    @Test
    fun placeholdersExpand() {
        val expand = { s: String -> AutoTypePlaceholders.expandText(s, ctx) }
        // A missing field expands to empty, placeholder names ignore case, and unknown or unclosed
        // placeholders stay as typed.
        assertEquals("12||Bank|/v|{FOO}|{open", expand("{S:PIN}|{S:none}|{title}|{DB_DIR}|{FOO}|{open"))
        // RMVSCM drops the scheme and its "://", and an unknown URL part expands to empty.
        assertEquals(
            "https|www.bank.com|8443|/a|q=1|f|u|pw|u:pw@www.bank.com:8443/a?q=1#f|",
            expand("{URL:SCM}|{url:host}|{URL:PORT}|{URL:PATH}|{URL:QUERY}|{URL:FRAGMENT}|{URL:USERNAME}|{URL:PASSWORD}|{URL:RMVSCM}|{URL:BOGUS}"),
        )
        // 1,700,000,000 is 2023-11-14 22:13:20 UTC. With a 3600-second offset, DT_SIMPLE reads
        // local 23:13:20, while DT_UTC_HOUR stays at 22.
        val at = AutoTypeResolveContext(bank, nowUnixSeconds = 1_700_000_000, localOffsetSeconds = 3600)
        assertEquals("20231114231320|22|2023|", AutoTypePlaceholders.expandText("{DT_SIMPLE}|{DT_UTC_HOUR}|{DT_YEAR}|{DT_NOPE}", at))
        // Uri percent-encodes the UTF-8 bytes of é. A malformed escape, like an unknown conversion
        // name, leaves the text unchanged, and a missing conversion name yields empty.
        assertEquals(
            "a%20%C3%A9|aGk=|41|a b|%zz|Mixed|bank|",
            expand("{T-CONV:/a é/Uri/}|{T-CONV:/hi/Base64/}|{T-CONV:/A/Hex/}|{T-CONV:/a%20b/Uri-Dec/}|{T-CONV:/%zz/Uri-Dec/}|{T-CONV:/Mixed/Nope/}|{T-CONV:/BANK/lower/}|{T-CONV:/x/}"),
        )
        // Inner placeholders expand before the conversion. $1 repeats the group, so "an" in "Bank"
        // becomes "nn".
        assertEquals("BOB|Bnnk", expand("{T-CONV:/{USERNAME}/Upper/}|{T-REPLACE-RX:/{TITLE}/a(n)/\$1\$1/}"))
        // An invalid regex or a missing group leaves the text unchanged, and a missing replacement
        // part yields empty.
        assertEquals("x|x|", expand("{T-REPLACE-RX:/x/(/y/}|{T-REPLACE-RX:/x/x/\$2/}|{T-REPLACE-RX:/x/y/}"))
        // Nested placeholders inside conversions and references (the sequence parser pairs braces).
        assertEquals(listOf(TypeText("BOB" + "Bnnk" + "UTBank")), parse("{T-CONV:/{USERNAME}/Upper/}{T-REPLACE-RX:/{TITLE}/a(n)/\$1\$1/}{REF:u@t:{TITLE}}"))
        // Without a refLookup, references stay literal, as does a reference with no "@".
        assertEquals(listOf(TypeText("{REF:u@t:Bank}{REF:x}")), parse("{REF:u@t:Bank}{REF:x}", AutoTypeResolveContext(bank)))
    }

    @Test
    fun sequenceForAWindow() {
        val root = Group("r", "Root", 48, groups = emptyList(), entries = emptyList())
        val chain = listOf(root, root.copy(uuid = "g", name = "G"))
        val e = bank
        // No association: the title or URL host heuristic decides; the default drops a missing leg.
        assertEquals(AutoTypeMatcher.ROOT_SEQUENCE, AutoTypeMatcher.sequenceFor(e, chain, "Welcome to BANK - Firefox"))
        assertNull(AutoTypeMatcher.sequenceFor(e, chain, "Other"))
        val noPw = entry("Title" to "Savings", "UserName" to "bob", "URL" to "https://u:p@login.example.org:8443/x")
        // The host check ignores case and compares only the host, not userinfo, port or path.
        assertEquals("{USERNAME}{ENTER}", AutoTypeMatcher.sequenceFor(noPw, chain, "Sign in: LOGIN.example.org"))
        // With no user name, the default sequence keeps only the password leg.
        assertEquals("{PASSWORD}{ENTER}", AutoTypeMatcher.sequenceFor(entry("Title" to "Bank", "Password" to "p"), chain, "bank"))
        // Nearest group default is kept verbatim; an entry override wins; disabled anywhere means none.
        val custom = listOf(root.copy(defaultAutoTypeSequence = "{A}"), chain[1].copy(defaultAutoTypeSequence = "{B}"), root.copy(uuid = "l"))
        assertEquals("{B}", AutoTypeMatcher.sequenceFor(noPw, custom, "savings"))
        assertEquals("{C}", AutoTypeMatcher.sequenceFor(noPw.copy(autoType = EntryAutoType(defaultSequence = "{C}")), custom, "savings"))
        assertNull(AutoTypeMatcher.sequenceFor(e, listOf(root.copy(enableAutoType = false), chain[1].copy(enableAutoType = true)), "bank"))
        assertNull(AutoTypeMatcher.sequenceFor(e.copy(autoType = EntryAutoType(enabled = false)), chain, "bank"))

        // Associations: first match whose program restriction allows wins; a blocked match ends the search.
        val assoc = e.copy(
            autoType = EntryAutoType(
                associations = listOf(
                    AutoTypeAssociation("*Mail*", "{PASSWORD}", restriction = ProgramRestriction.BROWSER),
                    AutoTypeAssociation("//^ter.*x$//", "", restriction = ProgramRestriction.ONLY, program = "kitty"),
                ),
            ),
        )
        // Both a Windows executable path and a package-style name count as a browser.
        assertEquals("{PASSWORD}", AutoTypeMatcher.sequenceFor(assoc, chain, "Bank mail", "C:\\Apps\\Mozilla Firefox\\FIREFOX.exe"))
        assertEquals("{PASSWORD}", AutoTypeMatcher.sequenceFor(assoc, chain, "Bank mail", "org.mozilla.firefox"))
        // The first pattern matches but its program is blocked, so the search stops there and
        // never reaches the second association.
        assertNull(AutoTypeMatcher.sequenceFor(assoc, chain, "Bank mail", "/usr/bin/kitty"))
        // An unknown program never satisfies the browser restriction.
        assertNull(AutoTypeMatcher.sequenceFor(assoc, chain, "Bank mail", null))
        // The regex and the program name both ignore case. An empty association sequence falls
        // back to the entry's default.
        assertEquals(AutoTypeMatcher.ROOT_SEQUENCE, AutoTypeMatcher.sequenceFor(assoc, chain, "TERMINAL box", "Kitty"))
        assertNull(AutoTypeMatcher.sequenceFor(assoc, chain, "TERMINAL box", "xterm"))
        // Without a wildcard, a pattern must match the whole title.
        assertFalse(AutoTypeMatcher.matchesPattern("Mail", "Inbox - Mail"))
        // "?" is literal, not a one-character wildcard, and an invalid regex matches nothing.
        assertFalse(AutoTypeMatcher.matchesPattern("a?c", "abc"))
        assertFalse(AutoTypeMatcher.matchesPattern("//(//", "("))
        assertTrue(AutoTypeMatcher.matchesPattern("a?c*", "A?C d"))
    }

    @Test
    fun suggestPatternStripsBrowserDecoration() {
        // The unread counter, profile suffix and browser name are stripped, and the remaining
        // title is wrapped in wildcards.
        assertEquals("*Inbox*", AutoTypeMatcher.suggestPattern("(3) Inbox - Profile 2 — Mozilla Firefox"))
        assertEquals("*My Page - Docs*", AutoTypeMatcher.suggestPattern(" My Page - Docs - Google Chrome "))
        assertEquals("*Docs*", AutoTypeMatcher.suggestPattern("\u200BDocs – Brave"))
        // A title from a program that is not a browser is kept whole, with no wildcards.
        assertEquals("Report.odt - LibreOffice Writer", AutoTypeMatcher.suggestPattern("Report.odt - LibreOffice Writer"))
        // When stripping would leave nothing, the title is returned unchanged.
        assertEquals("(2) - Firefox", AutoTypeMatcher.suggestPattern("(2) - Firefox"))
    }
}
