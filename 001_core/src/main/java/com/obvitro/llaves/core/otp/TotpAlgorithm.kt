/*
 * Names the HMAC hash used for codes; SHA1 is the parsing default.
 */
package com.obvitro.llaves.core.otp

enum class TotpAlgorithm { SHA1, SHA256, SHA512 }
