/*
 * Keeps the extra details of auto-type associations in one CustomData item of an entry, as
 * tab-separated lines keyed by window pattern. read parses that item into a map, and attach copies
 * the map's details onto associations whose window matches exactly. write turns associations back
 * into lines and then creates, updates or removes the item and its container in the entry's XML.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.AutoTypeAssociation
import com.obvitro.llaves.core.model.ProgramRestriction

/**
 * Extra details of auto-type associations: the application's name, its icon,
 * the program restriction and the program. They are kept in the entry's
 * CustomData, under a single item with the key [KEY].
 *
 * The value is one association per line, fields separated by tabs:
 * `window<TAB>appName<TAB>icon<TAB>restriction<TAB>program`. The window, app name
 * and icon fields are mandatory; trailing fields may be omitted.
 */
object AutoTypeWindowInfo {

    const val KEY = "llaves.autotype.windows"

    /** The stored details, keyed by the window pattern they belong to. */
    fun read(entryNode: XmlNode): Map<String, Info> {
        val value = item(entryNode)?.child("Value")?.text ?: return emptyMap()
        // Malformed lines are skipped; when two lines name the same window, toMap keeps the later
        // one.
        return value.lineSequence().mapNotNull { parseLine(it) }.toMap()
    }

    /**
     * Returns [associations] with the details from [info] filled in for every
     * association whose window has an entry there; the others are left unchanged.
     */
    fun attach(
        associations: List<AutoTypeAssociation>,
        info: Map<String, Info>,
    ): List<AutoTypeAssociation> = associations.map { a ->
        val details = info[a.window] ?: return@map a
        // Only the four detail fields are replaced; the window and every other property of the
        // association keep their own values.
        a.copy(app = details.app, icon = details.icon, restriction = details.restriction, program = details.program)
    }

    fun write(entryNode: XmlNode, associations: List<AutoTypeAssociation>) {
        // A tab or newline cannot appear inside a cell, so replace them with spaces.
        fun oneLine(text: String) = text.replace('\t', ' ').replace('\n', ' ')

        val lines = associations
            .filter { it.window.isNotEmpty() && it.window.none { c -> c == '\t' || c == '\n' } }
            // An association without any details needs no line.
            .filterNot {
                it.app.isEmpty() && it.icon.isEmpty() &&
                    it.program.isEmpty() && it.restriction == ProgramRestriction.ANY
            }
            .joinToString("\n") { a ->
                val restriction = when (a.restriction) {
                    ProgramRestriction.ANY -> ""
                    ProgramRestriction.BROWSER -> "browser"
                    ProgramRestriction.ONLY -> "only"
                }
                // For example, app "Mail", icon "m", restriction ANY and no program give window
                // TAB Mail TAB m; with a program but ANY, the empty restriction cell stays so the
                // program still lands in the fifth field.
                val fields = listOf(oneLine(a.app), a.icon, restriction, oneLine(a.program))
                // Drop the empty restriction and program fields, keeping only app and icon.
                val tail = if (restriction.isEmpty() && a.program.isEmpty()) fields.take(2) else fields
                (listOf(a.window) + tail).joinToString("\t")
            }

        val container = entryNode.child("CustomData")
        if (lines.isEmpty()) {
            // Nothing to record any more: take the item out rather than leaving an
            // empty Value behind, and take the now-empty container with it.
            if (container != null) {
                container.children.removeAll { it.isWindowsItem() }
                if (container.children.isEmpty()) entryNode.children.remove(container)
            }
            return
        }

        val box = container ?: element("CustomData").also { box ->
            // CustomData goes just before History when there is one.
            val before = entryNode.children.indexOfFirst { it.name == "History" }
            if (before >= 0) entryNode.children.add(before, box) else entryNode.children.add(box)
        }
        // Only the first matching item is updated, so any later item with the same key keeps its
        // old value.
        val existing = box.children.firstOrNull { it.isWindowsItem() }
        if (existing != null) {
            setChildText(existing, "Value", lines)
        } else {
            box.children.add(element("Item", children = mutableListOf(
                element("Key", KEY),
                element("Value", lines),
            )))
        }
    }

    class Info(
        val app: String,
        val icon: String,
        val restriction: ProgramRestriction,
        val program: String,
    )

    private fun item(entryNode: XmlNode): XmlNode? =
        entryNode.child("CustomData")?.children?.firstOrNull { it.isWindowsItem() }

    private fun XmlNode.isWindowsItem(): Boolean =
        name == "Item" && child("Key")?.text == KEY

    private fun parseLine(line: String): Pair<String, Info>? {
        val fields = line.split('\t')
        // Window, app and icon are required, and a line with an empty window is ignored; a blank
        // line splits into one field and is dropped here.
        if (fields.size < 3 || fields[0].isEmpty()) return null
        // Any restriction text other than empty or "browser" reads as ONLY, so "only" and unknown
        // words map to the same value.
        val restriction = when (fields.getOrNull(3) ?: "") {
            "" -> ProgramRestriction.ANY
            "browser" -> ProgramRestriction.BROWSER
            else -> ProgramRestriction.ONLY
        }
        return fields[0] to Info(
            app = fields[1],
            icon = fields[2],
            restriction = restriction,
            program = fields.getOrNull(4) ?: "",
        )
    }
}
