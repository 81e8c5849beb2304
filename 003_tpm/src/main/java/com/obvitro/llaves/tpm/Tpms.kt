/*
 * Picks the TPM backend from the lowercased os.name: Windows goes to WindowsTpm, Linux passes the
 * resolved TCTI string to LinuxTpm, and anything else is UNSUPPORTED. chip() calls status() first
 * and builds a backend only when it reports AVAILABLE.
 */
package com.obvitro.llaves.tpm

/**
 * Selector de [TpmChip] según el sistema operativo: Windows o Linux (TCTI configurable por
 * propiedad de sistema [TCTI_PROPERTY] / env `LLAVES_TPM_TCTI`). Otros sistemas: [TpmStatus.UNSUPPORTED].
 */
object Tpms {

    /** Property opcional para apuntar el stack tss a otro TCTI. */
    private const val TCTI_PROPERTY = "llaves.tpm.tcti"

    /**
     * A missing os.name becomes empty, matches neither branch, and so yields UNSUPPORTED.
     */
    private val os: String = (System.getProperty("os.name") ?: "").lowercase()

    /** TCTI para el stack tss (Linux): override [TCTI_PROPERTY] / `LLAVES_TPM_TCTI`, o el RM por defecto. */
    fun tctiConfig(): String =
        System.getProperty(TCTI_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: System.getenv("LLAVES_TPM_TCTI")?.takeIf { it.isNotBlank() }
            ?: "device:/dev/tpmrm0"

    /** Disponibilidad del TPM en esta plataforma. */
    fun status(): TpmStatus = when {
        os.startsWith("windows") -> WindowsTpm.status()
        "linux" in os -> LinuxTpm.status(tctiConfig())
        else -> TpmStatus.UNSUPPORTED
    }

    /** El TPM real de la plataforma; [TpmException.Unavailable] si no es utilizable. */
    fun chip(): TpmChip = when (val s = status()) {
        // status() runs again on every call. Any non-AVAILABLE status is thrown inside
        // Unavailable, with the status name as the message.
        TpmStatus.AVAILABLE -> if (os.startsWith("windows")) WindowsTpm() else LinuxTpm(tctiConfig())
        else -> throw TpmException.Unavailable(s)
    }
}
