/*
 * Builds a small vault under a pinned test clock so every timestamp equals a fixed instant, then
 * checks what each exporter emits. CSV and HTML output are checked for quoting and escaping, XML
 * for a round trip through import, and a single group for export as its own encrypted vault. A
 * KeePass XML document with ISO-8601 times is also imported and must survive a save and reload.
 * The clock pin set in sample must be undone after each test.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Required to use KdbxTestClock.
 */
@OptIn(TestClockApi::class)
class ExportImportTest {
    private val format = KdbxFormat(KdbxCipher.AES256_CBC, true, KdfParameters.AesKdf(10))
    private val now = 1_800_000_000L
    /**
     * ISO-8601 form of the pinned instant, which the CSV writes for both the Last Modified and
     * Created columns.
     */
    private val iso = Instant.ofEpochSecond(now).toString()

    @AfterTest
    fun unpin() {
        // Unpinning here keeps the fixed clock from leaking into other tests.
        KdbxTestClock.reset()
    }

    private fun KdbxDatabase.entry(title: String) = root.allEntries().single { it.title == title }

    /** Root: "Evil <b>" (javascript: URL), "Old" (in the recycle bin); Root/Mail: "Web "mail"" with an attachment. */
    private fun sample(): KdbxDatabase {
        // Pinned before anything is created, so every entry and group gets the time now.
        KdbxTestClock.pin { now }
        var db = Kdbx.create("Export", "first\nsecond", format)
        db = KdbxEdit.addGroup(db, db.root.uuid, "Mail")
        db = KdbxEdit.createEntry(db, db.root.groups.single().uuid, EntryDraft("Web \"mail\"", "ann", "p<w>,1", "https://mail.example", "l1\nl2"))
        db = KdbxEdit.addAttachment(db, db.entry("Web \"mail\"").uuid, "a.txt", "hello".encodeToByteArray())
        db = KdbxEdit.addEntry(db, db.root.uuid, "Evil <b>", "x", "y", "javascript:alert(1)")
        db = KdbxEdit.addEntry(db, db.root.uuid, "Old", "o", "old")
        return KdbxEdit.deleteEntry(db, db.entry("Old").uuid)
    }

    @Test
    fun csvAndHtmlExports() {
        val db = sample()
        val csv = Kdbx.exportCsv(db).lines()
        assertEquals("\"Group\",\"Title\",\"Username\",\"Password\",\"URL\",\"Notes\",\"TOTP\",\"Icon\",\"Last Modified\",\"Created\"", csv[0])
        // Every field is quoted. The javascript: URL appears as-is in the CSV, and the icon column
        // shows 0.
        assertEquals("\"Root\",\"Evil <b>\",\"x\",\"y\",\"javascript:alert(1)\",\"\",\"\",\"0\",\"$iso\",\"$iso\"", csv[1])
        // Embedded quotes are doubled. The two-line note splits one record across two lines, so
        // each half is checked separately.
        assertContains(csv, "\"Root/Mail\",\"Web \"\"mail\"\"\",\"ann\",\"p<w>,1\",\"https://mail.example\",\"l1")
        assertContains(csv, "l2\",\"\",\"0\",\"$iso\",\"$iso\"")

        val html = Kdbx.exportHtml(db, "/v/<x>.kdbx", HtmlExportLabels("User", "Pass", "Link", "Notes"))
        // The database name, the notes with the newline turned into br, and the HTML-escaped file
        // path all appear in the header.
        assertContains(html, "<h1>Export</h1><p>first<br>second</p><p><code>/v/&lt;x&gt;.kdbx</code></p>")
        assertContains(html, "<caption>Web &quot;mail&quot;</caption>")
        assertContains(html, "<th>Pass</th><td class=\"password\">p&lt;w&gt;,1</td>")
        assertContains(html, "<a href=\"https://mail.example\">https://mail.example</a>")
        assertContains(html, "<td class=\"notes\">l1<br>l2</td>")
        assertContains(html, "<caption>Evil &lt;b&gt;</caption>")
        assertContains(html, "<td class=\"url\">javascript:alert(1)</td>")
        // Neither the binned entry nor an unescaped <b> tag appears.
        assertFalse("Old" in html || "<b>" in html)
    }

    @Test
    fun xmlExportImportsBackAndGroupExportIsItsOwnVault() {
        val db = sample()
        val xml = Kdbx.exportXml(db)!!
        // The password is written in clear text with only a ProtectInMemory flag and no Protected
        // attribute.
        assertContains(xml, "<Value ProtectInMemory=\"True\">p&lt;w&gt;,1</Value>")
        assertFalse("Protected=" in xml)
        val back = assertIs<KdbxResult.Success>(Kdbx.importXml(xml.encodeToByteArray(), format)).database
        val web = back.entry("Web \"mail\"")
        assertEquals(listOf("p<w>,1", "l1\nl2"), listOf(web.password, web.notes))
        assertTrue(web.fields.single { it.key == "Password" }.protected)
        assertEquals(db.root.allEntries().map { it.title }, back.root.allEntries().map { it.title })
        // A database with a null source yields no XML.
        assertNull(Kdbx.exportXml(db.copy(source = null)))

        val mail = db.root.groups.single { it.name == "Mail" }
        val key = Credentials.password("group")
        // The exported bytes open with the given key, and both the vault and its root take the
        // group's name.
        val exported = assertIs<KdbxResult.Success>(Kdbx.read(Kdbx.exportGroup(db, mail.uuid, key)!!, key)).database
        assertEquals(listOf("Mail", "Mail"), listOf(exported.name, exported.root.name))
        val entry = exported.root.entries.single()
        assertEquals("p<w>,1", entry.password)
        assertContentEquals("hello".encodeToByteArray(), exported.attachmentData(entry.attachments.single().ref))
        // An unknown group uuid yields null.
        assertNull(Kdbx.exportGroup(db, "00".repeat(16), key))
    }

    @Test
    fun importsKeePassXmlWithIsoTimes() {
        // Binary Ref 7 points at no pool entry.
        val xml = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
            <KeePassFile><Meta><Generator>KeePassXC</Generator><DatabaseName>Imported</DatabaseName>
            <Binaries><Binary ID="0" Compressed="False">aGVsbG8=</Binary></Binaries></Meta>
            <Root><Group><UUID>y7B9PMwtTVatasEMgai37w==</UUID><Name>Passwords</Name><IconID>48</IconID>
            <Times><LastModificationTime>2026-12-18T04:13:21Z</LastModificationTime><CreationTime>2026-12-18T04:13:19Z</CreationTime></Times>
            <Entry><UUID>tAb8nvXgT7+i3RcN+4Qz0Q==</UUID><IconID>0</IconID>
            <Times><LastModificationTime>2026-12-18T04:13:21Z</LastModificationTime><CreationTime>2026-12-17T03:56:37Z</CreationTime>
            <ExpiryTime>2027-01-01T00:00:00Z</ExpiryTime><Expires>True</Expires></Times>
            <String><Key>Title</Key><Value>Bob</Value></String>
            <String><Key>Password</Key><Value ProtectInMemory="True">xc-bob-pw</Value></String>
            <Binary><Key>a.txt</Key><Value Ref="0"/></Binary><Binary><Key>gone.txt</Key><Value Ref="7"/></Binary>
            </Entry></Group></Root></KeePassFile>"""
        val db = assertIs<KdbxResult.Success>(Kdbx.importXml(xml.encodeToByteArray(), format)).database
        assertEquals("Imported", db.name)
        val bob = db.root.entries.single()
        assertEquals(Instant.parse("2026-12-17T03:56:37Z").epochSecond, bob.createdUnix)
        assertEquals(Instant.parse("2026-12-18T04:13:21Z").epochSecond, bob.modifiedUnix)
        assertEquals(Instant.parse("2027-01-01T00:00:00Z").epochSecond, bob.expiryUnix)
        // The dangling attachment reference is dropped on import.
        assertEquals(listOf("a.txt"), bob.attachments.map { it.name })
        // Saved and reopened, the times, the protected password and the attachment stay.
        val key = Credentials.password("pw")
        val reopened = assertIs<KdbxResult.Success>(Kdbx.read(Kdbx.write(db, key), key)).database
        assertEquals(db.root, reopened.root)
        assertEquals("xc-bob-pw", reopened.root.entries.single().password)
        assertContentEquals("hello".encodeToByteArray(), reopened.attachmentData(bob.attachments.single().ref))

        // Well-formed XML with the wrong root is Malformed, and text that isn't XML also fails.
        assertIs<KdbxError.Malformed>(assertIs<KdbxResult.Failure>(Kdbx.importXml("<Other/>".encodeToByteArray())).error)
        assertIs<KdbxResult.Failure>(Kdbx.importXml("not xml".encodeToByteArray()))
    }
}
