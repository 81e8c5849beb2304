package com.obvitro.llaves.core.model

/** One entry of the icon catalogue, with tags per language. */
data class CatalogIcon(
    val id: String,
    val standardIndex: Int?,
    val en: List<String>,
    val es: List<String>,
    val ca: List<String> = emptyList(),
    val sv: List<String> = emptyList(),
) {
    /** Tags for a language code, falling back to English for any other code. */
    fun tagsIn(code: String): List<String> = when (code) {
        "es" -> es
        "ca" -> ca
        "sv" -> sv
        else -> en
    }
}
