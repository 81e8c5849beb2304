/*
 * Seals one 32-byte key under another with AES-256-GCM, in the layout AccountKeys.sealLabel uses:
 * a version byte, a 12-byte nonce, then the ciphertext with its tag, the version byte being the
 * AAD. Sealed keys are stored on the server (label_key_pw, label_key_rc), so the layout is fixed.
 */
package com.obvitro.llaves.sync

import com.obvitro.llaves.core.crypto.secureRandomBytes
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Seals a key under a wrapping key and opens it again. */
object KeySeal {
    private const val AES_GCM = "AES/GCM/NoPadding"
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private const val FORMAT_VERSION: Byte = 1
    private const val KEY_BYTES = 32

    /** [key] sealed under [wrappingKey]: version byte, nonce, ciphertext and tag. */
    fun seal(wrappingKey: ByteArray, key: ByteArray): ByteArray {
        val nonce = secureRandomBytes(NONCE_BYTES)
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrappingKey, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(byteArrayOf(FORMAT_VERSION))
        return byteArrayOf(FORMAT_VERSION) + nonce + cipher.doFinal(key)
    }

    /**
     * The key [sealed] holds; `null`, never an exception, for a wrong wrapping key, tampering,
     * short input, another version, or a result that isn't 32 bytes.
     */
    fun open(wrappingKey: ByteArray, sealed: ByteArray): ByteArray? {
        if (sealed.size < 1 + NONCE_BYTES + TAG_BITS / 8 || sealed[0] != FORMAT_VERSION) return null
        return try {
            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(wrappingKey, "AES"),
                GCMParameterSpec(TAG_BITS, sealed, 1, NONCE_BYTES),
            )
            cipher.updateAAD(byteArrayOf(FORMAT_VERSION))
            cipher.doFinal(sealed, 1 + NONCE_BYTES, sealed.size - 1 - NONCE_BYTES)
                .takeIf { it.size == KEY_BYTES }
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
