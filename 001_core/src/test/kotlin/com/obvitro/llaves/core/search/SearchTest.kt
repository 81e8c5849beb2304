/*
 * Checks EntrySearch's query language against three hand-built entries, all judged at the fixed
 * time now. The queries cover case-insensitive words, field prefixes and their aliases, quoted
 * phrases, negation, regexes, tag matching and is:/has: states. A second test builds a small vault
 * with KdbxEdit and checks PasswordHealthReport and DatabaseStats on it. That vault holds reused,
 * weak, empty, expired and soon-expiring passwords, one entry in a subgroup and one deleted entry.
 * It pins each report item, the order of flagged items and the aggregate counts.
 */
package com.obvitro.llaves.core.search

import com.obvitro.llaves.core.kdbx.EntryDraft
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.core.kdbx.create
import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.EntryAttachment
import com.obvitro.llaves.core.model.EntryField
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SearchTest {
    /**
     * A fixed clock in Unix seconds, passed to every filter and report so that expiry results
     * never depend on the real time.
     */
    private val now = 2_000_000_000L
    /**
     * Four distinct 20-character passwords; giving one of them to two live entries is what
     * produces the reuse counts below.
     */
    private val strong = listOf("Tq8#vZ!m2@Lp9\$Wx4&Rk", "Hn3%Jd7*Yc5^Mb1!Fs6@", "Vw2&Gt9#Qz4!Xe8\$Ua3%", "Kp5!Rn8@Df2#Sy7\$Lj4&")

    /**
     * Every entry starts with Title and Password fields, then the extra pairs in the order given.
     */
    private fun entry(title: String, pw: String, vararg f: Pair<String, String>, tags: String = "") =
        Entry(title, 0, (listOf("Title" to title, "Password" to pw) + f).map { EntryField(it.first, it.second, false) }, tags = tags)

    @Test
    fun queryLanguage() {
        val bank = entry("My Bank", "password", "UserName" to "alice", "URL" to "https://bank.example", "Notes" to "branch 12", tags = "finance;Work")
        // Mail expires three days after now and has an otp field and an attachment; the
        // is:Expired-7 and has: queries depend on these.
        val mail = entry("Mail", strong[0], "UserName" to "bob", "URL" to "https://mail.example", "otp" to "otpauth://totp/x?secret=JBSWY3DP", tags = "encrypted-password")
            .copy(expires = true, expiryUnix = now + 3 * 86400, attachments = listOf(EntryAttachment("a.txt", 0)))
        // Old expired ten seconds before now and has qualityCheck off. Its tag holds a space and
        // quotes, which tagQuery has to escape.
        val old = entry("Old", "password", "UserName" to "carol", tags = "a \"b\"").copy(expires = true, expiryUnix = now - 10, qualityCheck = false)
        val all = listOf(bank, mail, old)
        val titles = { q: String -> EntrySearch.filter(all, q, now).map { it.title } }

        assertEquals(listOf("My Bank"), titles("BANK"))
        // Only operators and an empty field prefix leave no terms, so filter hands back the very
        // same list instance.
        assertSame(all, EntrySearch.filter(all, "  - + title: ", now))
        // Passwords are searched only with a prefix; tags match whole values; several terms AND.
        assertEquals(emptyList(), titles("pass"))
        assertEquals(listOf("My Bank", "Old"), titles("pw:pass"))
        assertEquals(listOf("My Bank"), titles("Tag:work"))
        // No tag starts with "pass", while "*password" matches the whole tag encrypted-password by
        // its end; "tags" is accepted like "tag".
        assertEquals(emptyList(), titles("tag:pass*"))
        assertEquals(listOf("Mail"), titles("tags:*password"))
        assertEquals(listOf("My Bank"), titles("title:\"my bank\" url:example"))
        assertEquals(listOf("Mail", "Old"), titles("-bank"))
        // A regex goes between slashes and is anchored here by ^ and $, so only "bob" matches, not
        // "alice" or "carol".
        assertEquals(listOf("Mail"), titles("user:/^b.b$/"))
        // An unparseable regex matches nothing instead of throwing.
        assertEquals(emptyList(), titles("user:/(/"))
        assertEquals(emptyList(), titles("nosuch:bank"))
        assertEquals(listOf("Old"), titles(EntrySearch.tagQuery("a \"b\"")))
        // is:/has: states; an unknown state matches nothing and its negation everything.
        assertEquals(listOf("Old"), titles("is:expired"))
        // The -7 suffix also takes entries that expire within 7 days, which adds Mail, due in 3.
        assertEquals(listOf("Mail", "Old"), titles("is:Expired-7"))
        assertEquals(listOf("Mail"), titles("has:totp has:attachments"))
        // Old has the same password as My Bank, but its qualityCheck is false, so only My Bank
        // counts as weak.
        assertEquals(listOf("My Bank"), titles("is:weak"))
        assertEquals(emptyList(), titles("is:admin"))
        assertEquals(3, titles("-is:admin").size)
        // Each term may match a different field: alice is the user name and finance is a tag.
        assertTrue(EntrySearch.matches(bank, "alice finance", now))
    }

    @Test
    fun healthReportAndStatsOfAVault() {
        // A low AES-KDF setting, so that building and editing the vault stays quick in tests.
        val fast = KdbxFormat(KdbxCipher.AES256_CBC, false, KdfParameters.AesKdf(10))
        var db = Kdbx.create("s", format = fast)
        val root = db.root.uuid
        db = KdbxEdit.addGroup(db, root, "sub")
        val sub = db.root.groups.single().uuid
        // Blank draft with user name u; each entry copies it and changes title, password or
        // extras.
        val d = EntryDraft("", "u", "", "", "")
        // The KPEX_PASSKEY_UserHandle field is what makes the stats report one passkey.
        db = KdbxEdit.createEntry(db, root, d.copy(title = "Alpha", password = strong[0], customFields = listOf(EntryField("KPEX_PASSKEY_UserHandle", "h", true))))
        db = KdbxEdit.createEntry(db, root, d.copy(title = "Bravo", password = strong[1]))
        db = KdbxEdit.createEntry(db, sub, d.copy(title = "Charlie", password = strong[1]))
        db = KdbxEdit.createEntry(db, root, d.copy(title = "Delta", password = "passwd"))
        // Due 10 days and 99 seconds from now, which the report rounds down to expiresInDays 10.
        db = KdbxEdit.createEntry(db, root, d.copy(title = "Echo", password = strong[2], expires = true, expiryUnix = now + 10 * 86400 + 99,
            customFields = listOf(EntryField("otp", "otpauth://totp/x?secret=JBSWY3DP", true))))
        db = KdbxEdit.createEntry(db, root, d.copy(title = "Fox", password = strong[3], expires = true, expiryUnix = now - 60))
        db = KdbxEdit.createEntry(db, root, d.copy(title = "Hotel"))
        db = KdbxEdit.createEntry(db, root, d.copy(title = "India", password = strong[0]))
        val byTitle = { t: String -> db.root.allEntries().single { it.title == t }.uuid }
        // Delta opts out of quality checks; it is still listed with a VERY_WEAK reason but marked
        // excluded.
        db = KdbxEdit.setQualityCheck(db, byTitle("Delta"), false)
        db = KdbxEdit.deleteEntry(db, byTitle("India"))

        val items = PasswordHealthReport.all(db, now).associateBy { it.entry.title }
        // The bin and empty passwords are skipped, so Alpha's password counts as unique.
        assertEquals(setOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Fox"), items.keys)
        assertEquals(emptyList(), items.getValue("Alpha").reasons)
        assertEquals(HealthQuality.EXCELLENT, items.getValue("Alpha").quality)
        // Bravo and Charlie share strong[1], so each shows reused = 2, and that alone brings the
        // score to 74.
        assertEquals(listOf(74, 2), items.getValue("Bravo").let { listOf(it.score, it.reused) })
        assertEquals(listOf(HealthReason.VERY_WEAK), items.getValue("Delta").reasons)
        assertTrue(items.getValue("Delta").excluded)
        assertEquals(listOf(30, 10), items.getValue("Echo").let { listOf(it.score, it.expiresInDays) })
        // Fox expired a minute ago, which gives a score of 0 and BAD quality despite a strong
        // password.
        assertEquals(listOf(0, HealthQuality.BAD, true), items.getValue("Fox").let { listOf(it.score, it.quality, it.expired) })
        assertEquals(listOf("sub"), items.getValue("Charlie").path.drop(1))
        val flagged = PasswordHealthReport.of(db, now)
        // of keeps only items with a reason, so Alpha is dropped, and Hotel, with an empty
        // password, never appears.
        assertEquals(setOf("Bravo", "Charlie", "Delta", "Echo", "Fox"), flagged.map { it.entry.title }.toSet())
        // Flagged items are sorted by score from lowest up, so the two reused entries at 74 come
        // last.
        assertTrue(flagged.zipWithNext().all { (a, b) -> a.score <= b.score })
        assertEquals(listOf("Bravo", "Charlie"), flagged.takeLast(2).map { it.entry.title })
        assertEquals(
            mapOf(HealthReason.VERY_WEAK to 1, HealthReason.REUSED to 2, HealthReason.EXPIRED to 1, HealthReason.EXPIRES_SOON to 1),
            PasswordHealthReport.summary(flagged),
        )

        // Six live entries have non-empty passwords: five of 20 characters and Delta's 6, so (100
        // + 6) / 6 ≈ 17.7 rounds to 18.
        assertEquals(
            DatabaseStats(
                groupCount = 2, entryCount = 7, expiredEntries = 1, uniquePasswords = 5, reusedPasswords = 1,
                maxPasswordReuse = 2, shortPasswords = 1, weakPasswords = 5, excludedEntries = 1,
                averagePasswordLength = 18, passkeys = 1, totpEntries = 1,
            ),
            DatabaseStats.of(db, now),
        )
    }
}
