/*
 * Thin wrappers over the JCA and Bouncy Castle that build a fresh digest, MAC or cipher on every
 * call, so nothing is kept between calls. The block ciphers use CBC with PKCS#7 padding,
 * aesKdfTransform repeats raw AES-ECB encryption, and the stream ciphers come from StreamCipher.
 */
package com.obvitro.llaves.core.crypto

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.engines.TwofishEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

fun sha512(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(data)

fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA256", key, data)

fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA1", key, data)

fun hmacSha512(key: ByteArray, data: ByteArray): ByteArray = hmac("HmacSHA512", key, data)

private fun hmac(algorithm: String, key: ByteArray, data: ByteArray): ByteArray {
  val mac = Mac.getInstance(algorithm)
  // SecretKeySpec rejects an empty key with IllegalArgumentException, so a zero-length HMAC key
  // throws here.
  mac.init(SecretKeySpec(key, algorithm))
  return mac.doFinal(data)
}

fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray {
  // PKCS#7 padding, which the JCA names "PKCS5Padding".
  val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
  // The key length picks AES-128, -192 or -256 (16, 24 or 32 bytes), and the IV must be 16 bytes;
  // wrong padding on decrypt throws instead of returning data.
  cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
  return cipher.doFinal(ciphertext)
}

fun aesCbcEncrypt(key: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray {
  val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
  cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
  return cipher.doFinal(plaintext)
}

fun twofishCbcDecrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray =
  twofishCbc(encrypt = false, key, iv, ciphertext)

fun twofishCbcEncrypt(key: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray =
  twofishCbc(encrypt = true, key, iv, plaintext)

private fun twofishCbc(encrypt: Boolean, key: ByteArray, iv: ByteArray, input: ByteArray): ByteArray {
  val cipher = PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(TwofishEngine()), PKCS7Padding())
  cipher.init(encrypt, ParametersWithIV(KeyParameter(key), iv))
  // getOutputSize is an upper bound. Encrypting 20 bytes gives 32, but decrypting strips padding,
  // so 32 bytes ending in a full 16-byte padding block leave 16.
  val out = ByteArray(cipher.getOutputSize(input.size))
  val n = cipher.processBytes(input, 0, input.size, out, 0)
  val m = cipher.doFinal(out, n)
  // Trims the buffer to the bytes that processBytes and doFinal actually wrote.
  return out.copyOf(n + m)
}

fun aesKdfTransform(seed: ByteArray, key: ByteArray, rounds: Long): ByteArray {
  val cipher = Cipher.getInstance("AES/ECB/NoPadding")
  cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(seed, "AES"))
  // Copied so the caller's array is not changed. With rounds 0 the copy comes back unchanged, and
  // because of NoPadding a length that is not a multiple of 16 throws on the first round.
  val buffer = key.copyOf()
  for (i in 0 until rounds) {
    // Raw ECB over the whole buffer, in place; nothing chains blocks here.
    cipher.doFinal(buffer, 0, buffer.size, buffer, 0)
  }
  return buffer
}

fun chaCha20Stream(key: ByteArray, nonce: ByteArray): StreamCipher =
  StreamCipher.chaCha20(key, nonce)

fun salsa20Stream(key: ByteArray, nonce: ByteArray): StreamCipher =
  StreamCipher.salsa20(key, nonce)

/**
 * Arrays of different lengths give false, and MessageDigest.isEqual does not stop at the first
 * differing byte.
 */
fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)
