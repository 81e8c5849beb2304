/*
 * Parses a KeePass XML export into a KdbxDatabase with the given format. Before the model is
 * built, it collects the Meta binaries into a pool, moves protected cleartext out of the nodes
 * into a map and prunes attachments whose pool reference is invalid. takeCleartextValues and
 * dropDanglingAttachments both walk the whole tree recursively and change it in place. Every
 * failure, including a stack overflow from deep nesting, comes back as KdbxResult.Failure.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat

/**
 * Import de un dump XML de KeePass a un [KdbxDatabase].
 *
 * Los valores protegidos llegan en claro y se pasan al mapa de plaintext
 * (ver [takeCleartextValues]); el documento se reconstruye con [TreeSerializer]
 * en el próximo save. Los `<Binary>` cuyo `Ref` falta o apunta fuera del pool
 * declarado se descartan. El export es untrusted input como cualquier archivo:
 * los errores se devuelven como [KdbxResult.Failure].
 */
fun Kdbx.importXml(xmlBytes: ByteArray, format: KdbxFormat = KdbxFormat.DEFAULT): KdbxResult =
    try {
        val document = parseXml(xmlBytes)
        if (document.name != "KeePassFile") {
            throw KdbxParseException(KdbxError.Malformed("not a KeePass XML file"))
        }
        // Exports carry ISO-8601 times, as KDBX 3.1 does; convert them before the model is built.
        Kdbx3Times.upgrade(document)
        val binaries = ArrayList<ByteArray>()
        KdbxXml.foldMetaBinaries(document, binaries)
        val cleartext = HashMap<XmlNode, String>()
        takeCleartextValues(document, cleartext)
        // This runs after the binaries are folded, because the pool size decides which Ref values
        // are valid.
        dropDanglingAttachments(document, binaries.size)
        val model = KdbxXml.buildModel(KdbxSource(document, cleartext, binaries))
        KdbxResult.Success(KdbxDatabase(model.name, model.root, format = format, source = model.source))
    } catch (e: KdbxParseException) {
        KdbxResult.Failure(e.error)
    } catch (e: Exception) {
        KdbxResult.Failure(KdbxError.Malformed(e.message ?: e::class.simpleName ?: ""))
    } catch (_: StackOverflowError) {
        KdbxResult.Failure(KdbxError.Malformed("XML nested too deeply"))
    }

/**
 * Mueve el plaintext de los Value protegidos al mapa y, si traen
 * `ProtectInMemory="true"`, quita ese atributo y los marca `Protected="True"`
 * para que el save posterior los cifre con el stream cipher.
 */
private fun takeCleartextValues(node: XmlNode, out: MutableMap<XmlNode, String>) {
    if (node.name == "Value") {
        // ProtectInMemory is removed from every Value whatever its content. Only "true", in any
        // letter case, turns it into Protected.
        val protectInMemory = node.attributes.remove("ProtectInMemory")?.equals("true", ignoreCase = true) == true
        if (protectInMemory) node.attributes["Protected"] = "True"
        if (isProtectedValue(node)) {
            out[node] = node.text
            node.text = ""
        }
    }
    for (child in node.children) takeCleartextValues(child, out)
}

/** `<Binary>` cuyo `Ref` falta o apunta fuera del pool declarado en el export: se descartan. */
private fun dropDanglingAttachments(node: XmlNode, poolSize: Int) {
    // With poolSize 2, a Ref of "1" or " 1 " is kept. A Ref of "2", a non-numeric Ref, or a Binary
    // with no Value or no Ref is removed. Removal happens before the recursion, so the children of
    // removed nodes are never visited.
    node.children.removeAll { child ->
        child.name == "Binary" && child.child("Value")?.attr("Ref")?.trim()?.toIntOrNull()
            ?.let { it !in 0 until poolSize } ?: true
    }
    for (child in node.children) dropDanglingAttachments(child, poolSize)
}
