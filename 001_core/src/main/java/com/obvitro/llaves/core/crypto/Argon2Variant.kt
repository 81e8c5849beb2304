/*
 * Lists Argon2's data-dependent, data-independent and hybrid variants.
 */
package com.obvitro.llaves.core.crypto

public enum class Argon2Variant { D, I, ID }
