/*
 * Wraps a Bouncy Castle ChaCha20 or Salsa20 engine, keyed once at construction, behind a single
 * process call. The engine's keystream position carries across calls, so splitting data over
 * several calls gives the same output as one call. Decrypting needs a fresh instance with the same
 * key and nonce.
 */
package com.obvitro.llaves.core.crypto

import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/** A symmetric stream cipher: XOR-style, so encrypt and decrypt are the same call. */
class StreamCipher private constructor(private val step: (ByteArray) -> ByteArray) {
  fun process(data: ByteArray): ByteArray = step(data)

  companion object {
    fun chaCha20(key: ByteArray, nonce: ByteArray): StreamCipher {
      val engine = ChaCha7539Engine()
      // ChaCha7539Engine takes a 32-byte key and a 12-byte nonce, and init throws on other sizes.
      engine.init(true, ParametersWithIV(KeyParameter(key), nonce))
      return StreamCipher { data -> ByteArray(data.size).also { engine.processBytes(data, 0, data.size, it, 0) } }
    }

    fun salsa20(key: ByteArray, nonce: ByteArray): StreamCipher {
      val engine = Salsa20Engine()
      engine.init(true, ParametersWithIV(KeyParameter(key), nonce))
      return StreamCipher { data -> ByteArray(data.size).also { engine.processBytes(data, 0, data.size, it, 0) } }
    }
  }
}
