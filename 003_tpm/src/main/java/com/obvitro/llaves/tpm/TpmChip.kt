package com.obvitro.llaves.tpm

/**
 * Chip TPM que sella secretos vinculados a un [pin] opcional: lo sellado con [seal] solo se abre con
 * [unseal] en este TPM. El blob es opaco al llamador.
 */
interface TpmChip {

    /** Sella [secret] en el chip, vinculado a [pin] + este TPM; devuelve un blob opaco. */
    fun seal(secret: ByteArray, pin: CharArray?): ByteArray

    /** Desella [blob] con [pin]. */
    fun unseal(blob: ByteArray, pin: CharArray?): ByteArray

    /** Borra del chip el objeto sellado de [blob]; por defecto no hace nada. */
    fun forget(blob: ByteArray) {}

    /**
     * Si el chip protege contra intentos de PIN repetidos: true = si, false = no,
     * null = no distinguible (valor por defecto).
     */
    fun guessingGuarded(): Boolean? = null
}
