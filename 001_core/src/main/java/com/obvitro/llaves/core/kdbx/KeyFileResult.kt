/*
 * The two outcomes of reading a key file, produced by readKeyFile.
 */
package com.obvitro.llaves.core.kdbx

/** Result of parsing a KDBX key file. Distinguishes an XML key file whose
 * checksum is corrupt ([Invalid]) from a recognized file ([Key]). */
internal sealed interface KeyFileResult {
    class Key(val key: ByteArray) : KeyFileResult {
        /**
         * Masks the key bytes so that printing or logging the result never shows them.
         */
        override fun toString(): String = "KeyFileResult.Key(***)"
    }
    data class Invalid(val reason: String) : KeyFileResult
}
