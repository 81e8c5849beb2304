package com.obvitro.llaves.core.model

/** A KeePass entry attachment reference: its [name] and the [ref] to its binary. */
public data class EntryAttachment(val name: String, val ref: Int)
