/*
 * Changes the database name, description and master-key stamp in the `<Meta>` block of the source
 * XML document, returning a new KdbxDatabase each time. Each public edit first checks for
 * `<Meta>`, then runs deepCopy on the source, edits the copy's nodes, and returns a model pointing
 * at that copy. Missing fields are created by appending new elements to `<Meta>`. setStamped pairs
 * each value with its "Changed" timestamp, and stampMasterKeyChanged keeps its own monotonic
 * stamp.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase

/**
 * Edits a database's `<Meta>` block on a copied source document. Without a `<Meta>` block,
 * [setName] only renames the database and the other edits return it unchanged.
 */
object KdbxMetaEdit {
    /**
     * The model name is updated on both paths, but only the XML path maps an empty name to null.
     */
    fun setName(
        database: KdbxDatabase,
        name: String,
    ): KdbxDatabase {
        database.source?.document?.child("Meta") ?: return database.copy(name = name)
        // Edits go to the document returned by deepCopy, not to database.source itself, so
        // `<Meta>` is looked up again on the copy.
        val working = database.copy(source = database.source!!.deepCopy())
        val meta = working.source!!.document.child("Meta")!!
        setStamped(meta, "DatabaseName", "DatabaseNameChanged", name)
        // An empty name is stored in the XML as an empty `<DatabaseName>` but as null in the
        // model. For example, setName(db, "") gives name == null.
        return working.copy(name = name.ifEmpty { null })
    }

    fun setDescription(
        database: KdbxDatabase,
        description: String,
    ): KdbxDatabase {
        database.source?.document?.child("Meta") ?: return database
        val working = database.copy(source = database.source!!.deepCopy())
        val meta = working.source!!.document.child("Meta")!!
        setStamped(meta, "DatabaseDescription", "DatabaseDescriptionChanged", description)
        return working
    }

    /**
     * Stamps `<MasterKeyChanged>` with a strictly increasing time: the new stamp is the current
     * time, or one second after the previous stamp if that is later.
     */
    fun stampMasterKeyChanged(database: KdbxDatabase): KdbxDatabase {
        database.source?.document?.child("Meta") ?: return database
        val working = database.copy(source = database.source!!.deepCopy())
        val meta = working.source!!.document.child("Meta")!!
        // A missing `<MasterKeyChanged>` is appended with empty text, which decodes as no previous
        // stamp.
        val node = meta.child("MasterKeyChanged") ?: element("MasterKeyChanged").also {
            meta.children.add(it)
        }
        // The `!!` assumes that decoding a freshly encoded current time always succeeds.
        val now = decodeKdbxTime(nowKdbxTime())!!
        // Absent or unparsable text counts as 0, so the current time wins.
        val previous = decodeKdbxTime(node.text) ?: 0L
        // Example: with now = 1000 and previous = 1005, the stamp becomes 1006. With previous = 0,
        // it becomes 1000.
        node.text = encodeKdbxTime(maxOf(now, previous + 1L))
        return working
    }

    /**
     * Unlike stampMasterKeyChanged, this writes the plain current time, with no monotonic guard.
     */
    private fun setStamped(
        meta: XmlNode,
        field: String,
        stamp: String,
        value: String,
    ) {
        (meta.child(field) ?: element(field).also { meta.children.add(it) }).text = value
        (meta.child(stamp) ?: element(stamp).also { meta.children.add(it) }).text = nowKdbxTime()
    }
}
