/*
 * Holds the two 32-bit signature constants that open a KeePass 2.x file.
 */
package com.obvitro.llaves.core.kdbx

// KeePass 2.x file signatures
internal const val KDBX_SIGNATURE_1 = 0x9AA2D903.toInt()
internal const val KDBX_SIGNATURE_2 = 0xB54BFB67.toInt()
