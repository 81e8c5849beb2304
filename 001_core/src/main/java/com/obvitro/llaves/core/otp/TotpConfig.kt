package com.obvitro.llaves.core.otp

/** Parameters for a TOTP code. [secret] is the raw key bytes. */
data class TotpConfig(
    val secret: ByteArray,
    val digits: Int = 6,
    val period: Int = 30,
    val algorithm: TotpAlgorithm = TotpAlgorithm.SHA1,
)
