package com.obvitro.llaves.core.kdbx

/**
 * Why reading or writing a KeePass database failed. The header reader raises it wrapped in a
 * [KdbxParseException].
 */
sealed interface KdbxError {
    /** The given credentials don't open the file. */
    data object WrongCredentials : KdbxError
    /** A structural problem with the file or its header (bad signature, missing field, …). */
    data class Malformed(val detail: String) : KdbxError
    /** Well-formed but not something this reader supports (version, compression flag, …). */
    data class Unsupported(val detail: String) : KdbxError
}
