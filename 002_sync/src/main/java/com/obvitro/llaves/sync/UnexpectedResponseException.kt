package com.obvitro.llaves.sync

import java.io.IOException

/**
 * A sync failure with a message for the user to read.
 */
class UnexpectedResponseException(message: String) : IOException(message)
