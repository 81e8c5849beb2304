/*
 * Turns a decrypted database tree into two plain-text exports: a CSV with one fully quoted row per
 * entry, and a self-contained styled HTML page. Both walk the group tree depth-first from the
 * root. Each group's entries are written before its child groups, and everything is appended to a
 * single StringBuilder. Group paths build up as the walk recurses. In HTML, every user value
 * passes through html(), and a URL becomes a link only when linkable accepts its scheme.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.Group
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.otp.Totp
import com.obvitro.llaves.core.util.isoUtc

// Decrypted text exports (CSV and HTML) of the whole tree.

private val LINK_SCHEMES = setOf("http", "https", "ftp", "mailto")

/** CSV export of the tree, every cell quoted: columns Group, Title, Username, Password, URL, Notes, TOTP, Icon, Last Modified, Created. */
fun Kdbx.exportCsv(database: KdbxDatabase): String {
    val sb = StringBuilder("\"Group\",\"Title\",\"Username\",\"Password\",\"URL\",\"Notes\",\"TOTP\",\"Icon\",\"Last Modified\",\"Created\"\n")
    // Embedded quotes are doubled, so a"b becomes "a""b". Commas and line breaks then stay inside
    // the quoted cell.
    fun csvCell(s: String): String = "\"" + s.replace("\"", "\"\"") + "\""
    fun walk(group: Group, parentPath: String) {
        // The root is called with an empty parentPath, so its path is just its name. A child Mail
        // under root Vault gives "Vault/Mail". A slash inside a name is not escaped.
        val path = if (parentPath.isEmpty()) group.name else "$parentPath/${group.name}"
        for (entry in group.entries) {
            // The TOTP column holds an otpauth URI only when Totp.fromEntry finds OTP settings on
            // the entry; otherwise the cell is empty.
            val totpUri = Totp.fromEntry(entry)?.let { Totp.otpAuthUri(it, entry.title.orEmpty(), entry.username.orEmpty()) }
            sb.append(
                listOf(
                    path, entry.title.orEmpty(), entry.username.orEmpty(), entry.password.orEmpty(), entry.url.orEmpty(),
                    entry.notes.orEmpty(), totpUri.orEmpty(), entry.iconId.toString(),
                    entry.modifiedUnix?.let { isoUtc(it) }.orEmpty(), entry.createdUnix?.let { isoUtc(it) }.orEmpty(),
                ).joinToString(",") { csvCell(it) } + "\n",
            )
        }
        // Unlike the HTML export, this walk does not skip the recycle bin, so deleted entries
        // appear in the CSV.
        for (child in group.groups) walk(child, path)
    }
    walk(database.root, "")
    return sb.toString()
}

/**
 * **Opt-in** styled-HTML export of the whole tree — *decrypts the whole vault into the page*.
 * The recycle bin group (and everything under it) is skipped.
 */
fun Kdbx.exportHtml(database: KdbxDatabase, filePath: String, labels: HtmlExportLabels): String {
    val sb = StringBuilder()
    val dbName = database.name.orEmpty()
    sb.append("<html><head><meta charset=\"UTF-8\"><title>").append(dbName.html()).append("</title><style>")
    sb.append("body { font-family: \"Open Sans\", Helvetica, Arial, sans-serif; }h3 { margin-left: 2em; }")
    sb.append("caption { text-align: left; font-weight: bold; font-size: 150%; border-bottom: .15em solid #4ca; margin-bottom: .5em;} ")
    sb.append("th, td { text-align: left; vertical-align: top; padding: 1px; }th { min-width: 7em; width: 15%; } ")
    sb.append(".username, .password, .url, .attr { font-size: larger; font-family: monospace; overflow-wrap: anywhere;} ")
    sb.append(".notes { font-size: small; } </style></head>\n<body>")
    // The description is escaped before newlines become <br>, so the inserted tags are not escaped
    // away.
    sb.append("<h1>").append(dbName.html()).append("</h1><p>").append(database.description().html().replace("\n", "<br>")).append("</p>")
    sb.append("<p><code>").append(filePath.html()).append("</code></p>")
    htmlGroup(database.root, "", database.recycleBinUuid(), labels, sb)
    sb.append("</body></html>")
    return sb.toString()
}

private fun htmlGroup(group: Group, parentPath: String, binUuid: String?, labels: HtmlExportLabels, out: StringBuilder) {
    // Returning here drops the recycle bin and its whole subtree, because its children are never
    // visited.
    if (group.uuid == binUuid) return
    // Names are escaped once here. The path then passes to children already escaped and is never
    // escaped again.
    val path = if (parentPath.isEmpty()) group.name.html() else "$parentPath &rarr; ${group.name.html()}"
    // A heading is written only for groups with entries or notes. Groups with neither still emit
    // an empty table.
    if (group.entries.isNotEmpty() || group.notes.isNotEmpty()) {
        out.append("<hr><h2>").append(path).append("</h2>\n")
        if (group.notes.isNotEmpty()) out.append("<p>").append(group.notes.html().replace("\n", "<br>")).append("</p>")
    }
    out.append("<table width=\"95%\">")
    for (entry in group.entries) {
        val rows = htmlRows(entry, labels)
        // An entry with no username, password, URL, custom fields or notes gets no caption at all.
        if (rows.isNotEmpty()) {
            out.append("<tr><td style=\"padding-bottom: 0.5em;\"><table width=\"100%\"><caption>")
                .append(entry.title.orEmpty().html()).append("</caption>").append(rows).append("</table></td></tr>")
        }
    }
    out.append("</table>\n")
    for (child in group.groups) htmlGroup(child, path, binUuid, labels, out)
}

private fun htmlRows(entry: Entry, labels: HtmlExportLabels): String {
    val s = StringBuilder()
    fun row(label: String, cssClass: String, value: String) {
        s.append("<tr><th>").append(label).append("</th><td class=\"").append(cssClass).append("\">").append(value).append("</td></tr>")
    }
    entry.username?.takeIf { it.isNotEmpty() }?.let { row(labels.userName, "username", it.html()) }
    entry.password?.takeIf { it.isNotEmpty() }?.let { row(labels.password, "password", it.html()) }
    entry.url?.takeIf { it.isNotEmpty() }?.let { url ->
        val text = if (url.length <= 100) url.html() else "${url.substring(0, 100).html()}&hellip;"
        row(labels.url, "url", if (linkable(url)) "<a href=\"${url.html()}\">$text</a>" else text)
    }
    for (field in entry.customFields.sortedBy { it.key }) {
        // Spaces become &nbsp; so runs of spaces in custom values keep their width.
        row(field.key.html(), "attr", field.value.html().replace(" ", "&nbsp;").replace("\n", "<br>"))
    }
    entry.notes?.takeIf { it.isNotEmpty() }?.let { row(labels.notes, "notes", it.html().replace("\n", "<br>")) }
    return s.toString()
}

/** `true` unless the URL names a scheme outside http/https/ftp/mailto (e.g. javascript:) in a leading `scheme:`. */
fun linkable(url: String): Boolean {
    // Leading spaces and control characters, and every tab or line break, are removed before
    // matching. So " java\nscript:x" is still read as the javascript scheme.
    val cleaned = url.trimStart { it <= ' ' }.filter { it != '\t' && it != '\n' && it != '\r' }
    // A URL with no leading scheme, such as "example.com/x", counts as linkable.
    val match = Regex("^([A-Za-z][A-Za-z0-9+.-]*):").find(cleaned) ?: return true
    return match.groupValues[1].lowercase() in LINK_SCHEMES
}

/**
 * & is replaced first, so the entities added by the later replacements are not escaped a second
 * time.
 */
private fun String.html(): String =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
