package com.obvitro.llaves.core.kdbx

/** Carrier for reader errors. */
internal class KdbxParseException(
    val error: KdbxError,
) : Exception(error.toString())
