package com.obvitro.llaves.tpm

/** Errores TPM tipados. */
sealed class TpmException(message: String) : Exception(message) {
    /** El PIN no coincide. */
    class WrongPin : TpmException("wrong PIN")

    /** El TPM está bloqueado. */
    class LockedOut : TpmException("TPM locked out")

    /** No hay TPM 2.0 / acceso utilizable en esta máquina. */
    class Unavailable(val reason: TpmStatus, detail: String = reason.name) : TpmException(detail)

    /** Error genérico del stack TPM; [code] es el código de error. */
    class Failed(val code: Long, detail: String) : TpmException(detail)
}
