package com.obvitro.llaves.tpm

/** Estado de disponibilidad del chip TPM 2.0 de la máquina. */
enum class TpmStatus { AVAILABLE, NO_CHIP, NO_ACCESS, NO_LIBRARY, UNSUPPORTED }
