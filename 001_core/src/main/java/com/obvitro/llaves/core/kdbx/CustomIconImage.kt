package com.obvitro.llaves.core.kdbx

/**
 * A custom icon: its UUID, image data and name.
 */
data class CustomIconImage(
    val uuid: String,
    val data: ByteArray,
    val name: String = "",
)
