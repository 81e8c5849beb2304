package com.obvitro.llaves.core.kdbx

/** Field labels for the HTML export. */
data class HtmlExportLabels(
    val userName: String,
    val password: String,
    val url: String,
    val notes: String,
)
