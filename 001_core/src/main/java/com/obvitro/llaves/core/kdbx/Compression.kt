/*
 * Lists the two payload compression modes: none or GZIP.
 */
package com.obvitro.llaves.core.kdbx

enum class Compression { NONE, GZIP }
