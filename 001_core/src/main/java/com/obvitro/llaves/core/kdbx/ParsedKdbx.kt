package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.model.Group

/** A parsed KDBX database: its name, its group tree, and its [source]. */
data class ParsedKdbx(val name: String?, val root: Group, val source: KdbxSource)
