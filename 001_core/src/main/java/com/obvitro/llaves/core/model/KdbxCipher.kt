/*
 * Lists the three ciphers available for KDBX outer encryption.
 */
package com.obvitro.llaves.core.model

/**
 * KDBX outer encryption ciphers.
 */
enum class KdbxCipher {
    AES256_CBC,
    CHACHA20,
    TWOFISH,
}
