/*
 * Turns raw KDBX 3.1 bytes plus credentials into a database model. readHeader walks the
 * type-length-value header once, keeping each field and the offset where the payload starts. read
 * then rejects unusable AES-KDF settings and derives the master key from the master seed and the
 * transformed composite key. It decrypts the payload, checks the leading bytes against the
 * header's stream start bytes, verifies and joins the hashed blocks, optionally gunzips, and hands
 * the XML to KdbxXml. Every secret key and buffer is zeroed in finally blocks, so the order of
 * deriving and wiping matters.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.aesCbcDecrypt
import com.obvitro.llaves.core.crypto.chaCha20Stream
import com.obvitro.llaves.core.crypto.constantTimeEquals
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import com.obvitro.llaves.core.util.toHex

/**
 * Reads a KDBX 3.1 file: the older header layout, an AES-KDF transform, AES-CBC or ChaCha20
 * payload encryption, an optional gzip'd body, hashed-block integrity, and ISO-8601 times. The
 * decrypted XML is upgraded to a 4-style [KdbxDatabase].
 */
internal object Kdbx3Reader {

  /** The AES-KDF parameters a 3.x database uses (for the unlock-time safety check). */
  internal fun kdf(fileBytes: ByteArray): KdfParameters.AesKdf =
    KdfParameters.AesKdf(readHeader(fileBytes).transformRounds)

  fun read(fileBytes: ByteArray, credentials: Credentials): KdbxDatabase {
    val header = readHeader(fileBytes)
    // Rounds must be positive and fit in an Int. Zero, or a u64 value so large that it reads back
    // as a negative Long, is rejected before any key work begins.
    if (header.transformRounds !in 1L..Integer.MAX_VALUE) {
      throw KdbxParseException(
        KdbxError.Unsupported("unsafe KDF setting: AES-KDF rounds ${header.transformRounds}"),
      )
    }
    if (header.transformSeed.size != 32) {
      throw KdbxParseException(KdbxError.Malformed("AES-KDF seed must be 32 bytes"))
    }

    // The composite key is wiped in the finally block even if the transform throws, so it never
    // outlives this step.
    val compositeKey = credentials.compositeKey()
    val transformedKey =
      try {
        KdfCodec.transform(
          KdfParameters.AesKdf(header.transformRounds),
          header.transformSeed,
          compositeKey,
        )
      } finally {
        compositeKey.fill(0)
      }
    // The master key is SHA-256 over the master seed followed by the transformed key. The joined
    // copy and the transformed key are zeroed right after hashing.
    val seeded = header.masterSeed + transformedKey
    val masterKey = sha256(seeded)
    seeded.fill(0)
    transformedKey.fill(0)

    // These are nullable so the finally block wipes only the buffers that were produced before a
    // failure.
    var plaintext: ByteArray? = null
    var blocks: ByteArray? = null
    var xmlBytes: ByteArray? = null
    try {
      // The payload starts exactly at header.length, which is the reader position just past the
      // end field's data.
      val payload = fileBytes.copyOfRange(header.length, fileBytes.size)
      plaintext =
        decrypt(header.cipherId.toHex(), masterKey, header.encryptionIv, payload)
      // The first 32 decrypted bytes must equal the header's stream start bytes. A payload shorter
      // than 32 bytes also counts as wrong credentials rather than as a malformed file.
      if (plaintext.size < 32 ||
        !constantTimeEquals(plaintext.copyOfRange(0, 32), header.streamStartBytes)
      ) {
        // A wrong password (or key file) decrypts to garbage.
        throw KdbxParseException(KdbxError.WrongCredentials)
      }
      // The hashed blocks begin right after those 32 check bytes.
      blocks = readHashedBlocks(BinaryReader(plaintext, position = 32))
      xmlBytes = if (header.compression == Compression.GZIP) gunzip(blocks) else blocks
      val doc =
        KdbxXml.parse(xmlBytes, header.innerStreamId, header.protectedStreamKey, emptyList())
      // Upgrade 3.x ISO-8601 times in place, drop the now-invalid HeaderHash, build the model.
      Kdbx3Times.upgrade(doc.source.document)
      doc.source.document.child("Meta")?.children?.removeAll { it.name == "HeaderHash" }
      val db = KdbxXml.buildModel(doc.source)
      // The format keeps the file's cipher and compression but takes the default KDF.
      val saveFormat =
        KdbxFormat(
          cipher = cipherOf(header.cipherId),
          compressed = header.compression == Compression.GZIP,
          kdf = KdbxFormat.DEFAULT.kdf,
        )
      // The database is rebuilt with saveFormat while keeping the parsed name, root and source.
      return KdbxDatabase(db.name, db.root, saveFormat, db.source)
    } finally {
      masterKey.fill(0)
      plaintext?.fill(0)
      blocks?.fill(0)
      xmlBytes?.fill(0)
      // The protected stream key sits in the header object, so it is wiped here, after parsing has
      // used it.
      header.protectedStreamKey.fill(0)
    }
  }

  // The header ends with a type-0 field; its length is the reader position after that field.

  private fun readHeader(fileBytes: ByteArray): Header {
    // The signature and version values are read only to move past them. Nothing here checks them.
    val r = BinaryReader(fileBytes)
    r.i32() // signature1
    r.i32() // signature2
    r.u16() // minor version
    r.u16() // major version

    var cipherId: ByteArray? = null
    var compression: Compression? = null
    var masterSeed: ByteArray? = null
    var transformSeed: ByteArray? = null
    var transformRounds: Long? = null
    var encryptionIv: ByteArray? = null
    var protectedStreamKey: ByteArray? = null
    var streamStartBytes: ByteArray? = null
    // This default applies when the header has no inner random stream field.
    var innerStreamId = STREAM_SALSA20
    // Each field is a one-byte ID, a two-byte size and that many data bytes. Unknown IDs are read
    // and ignored, a repeated ID overwrites the earlier value, and the end field's data is
    // consumed before the loop breaks.
    while (true) {
      val fieldId = r.u8()
      val size = r.u16()
      val data = r.bytes(size)
      when (fieldId) {
        FIELD_END -> break
        FIELD_CIPHER_ID -> cipherId = data
        FIELD_COMPRESSION ->
          compression =
            when (BinaryReader(data).i32()) {
              0 -> Compression.NONE
              1 -> Compression.GZIP
              else -> throw KdbxParseException(KdbxError.Unsupported("compression flag"))
            }
        FIELD_MASTER_SEED -> masterSeed = data
        FIELD_TRANSFORM_SEED -> transformSeed = data
        // Rounds are read as u64, and read range-checks them later.
        FIELD_TRANSFORM_ROUNDS -> transformRounds = BinaryReader(data).u64()
        FIELD_ENCRYPTION_IV -> encryptionIv = data
        FIELD_PROTECTED_STREAM_KEY -> protectedStreamKey = data
        FIELD_STREAM_START_BYTES -> streamStartBytes = data
        FIELD_INNER_RANDOM_STREAM_ID -> innerStreamId = BinaryReader(data).i32()
      }
    }
    // Any required field the header lacks throws Malformed naming that field. length is the
    // position after the end field.
    return Header(
      cipherId = cipherId.req("cipher"),
      compression = compression.req("compression"),
      masterSeed = masterSeed.req("master seed"),
      transformSeed = transformSeed.req("transform seed"),
      transformRounds = transformRounds.req("transform rounds"),
      encryptionIv = encryptionIv.req("encryption IV"),
      protectedStreamKey = protectedStreamKey.req("protected stream key"),
      streamStartBytes = streamStartBytes.req("stream start bytes"),
      innerStreamId = innerStreamId,
      length = r.position,
    )
  }

  /**
   * The hex form of the cipher ID picks the algorithm. The same two IDs map to AES256_CBC and
   * CHACHA20 in cipherOf, and any other ID is Unsupported.
   */
  private fun decrypt(cipherIdHex: String, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
    when (cipherIdHex) {
      Kdbx.CIPHER_AES256_CBC -> {
        try {
          aesCbcDecrypt(key, iv, data) // throws on bad length/padding → treat as wrong credentials
        } catch (e: Exception) {
          throw KdbxParseException(KdbxError.WrongCredentials)
        }
      }
      Kdbx.CIPHER_CHACHA20 -> chaCha20Stream(key, iv).process(data)
      else -> throw KdbxParseException(KdbxError.Unsupported("cipher $cipherIdHex"))
    }

  /** KDBX 3.1 hashed-block stream: each block carries the SHA-256 of its content, verified here. */
  private fun readHashedBlocks(r: BinaryReader): ByteArray {
    // Blocks are read in order until one declares size zero. The block index is skipped and never
    // compared.
    val result = ArrayList<ByteArray>()
    while (true) {
      r.i32() // block index
      val hash = r.bytes(32)
      val size = r.i32()
      if (size == 0) break
      val data = r.bytes(size)
      // A block whose SHA-256 differs from its stored hash fails the read as Malformed, because
      // the key has already passed the start-bytes check.
      if (!constantTimeEquals(sha256(data), hash)) {
        throw KdbxParseException(KdbxError.Malformed("hashed block stream integrity check failed"))
      }
      result.add(data)
    }
    return HmacBlockStream.concat(result)
  }

  /**
   * This maps the cipher ID to the model enum that is kept in the save format.
   */
  private fun cipherOf(cipherId: ByteArray): KdbxCipher =
    when (cipherId.toHex()) {
      Kdbx.CIPHER_AES256_CBC -> KdbxCipher.AES256_CBC
      Kdbx.CIPHER_CHACHA20 -> KdbxCipher.CHACHA20
      else -> throw KdbxParseException(KdbxError.Unsupported("cipher ${cipherId.toHex()}"))
    }

  /**
   * This turns a null header field into a Malformed error that names the field.
   */
  private fun <T : Any> T?.req(what: String): T =
    this ?: throw KdbxParseException(KdbxError.Malformed("missing KDBX 3.1 header field: $what"))

  /**
   * Header holds the parsed header fields. length is the byte offset where the encrypted payload
   * begins.
   */
  private class Header(
    val cipherId: ByteArray,
    val compression: Compression,
    val masterSeed: ByteArray,
    val transformSeed: ByteArray,
    val transformRounds: Long,
    val encryptionIv: ByteArray,
    val protectedStreamKey: ByteArray,
    val streamStartBytes: ByteArray,
    val innerStreamId: Int,
    val length: Int,
  )

  // Header field IDs.
  private const val FIELD_END = 0
  private const val FIELD_CIPHER_ID = 2
  private const val FIELD_COMPRESSION = 3
  private const val FIELD_MASTER_SEED = 4
  private const val FIELD_TRANSFORM_SEED = 5
  private const val FIELD_TRANSFORM_ROUNDS = 6
  private const val FIELD_ENCRYPTION_IV = 7
  private const val FIELD_PROTECTED_STREAM_KEY = 8
  private const val FIELD_STREAM_START_BYTES = 9
  private const val FIELD_INNER_RANDOM_STREAM_ID = 10

  /**
   * This value is used as the inner stream ID when the header omits field 10.
   */
  private const val STREAM_SALSA20 = 2
}
