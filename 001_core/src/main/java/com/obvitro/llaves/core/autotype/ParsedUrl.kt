package com.obvitro.llaves.core.autotype

/** Components of a parsed URL. */
class ParsedUrl(
    val scheme: String,
    val userInfo: String,
    val host: String,
    val port: String,
    val path: String,
    val query: String,
    val fragment: String,
)
