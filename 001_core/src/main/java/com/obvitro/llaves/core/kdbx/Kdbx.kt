/*
 * Opens KDBX files into a KdbxDatabase, reads a file's KDF settings without any key, and passes
 * writing on to KdbxWriter. Reading first checks the signature and routes on the major version: 3
 * goes to Kdbx3Reader, 4 goes through readKdbx4. readKdbx4 checks the header SHA-256, derives
 * keys, checks the header HMAC, reads the HMAC block stream, decrypts, optionally gunzips, then
 * parses the inner header and XML. Buffers holding key material or plaintext are zero-filled in
 * finally blocks, so they are wiped on both success and failure.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.aesCbcDecrypt
import com.obvitro.llaves.core.crypto.chaCha20Stream
import com.obvitro.llaves.core.crypto.constantTimeEquals
import com.obvitro.llaves.core.crypto.hmacSha256
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.crypto.twofishCbcDecrypt
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import com.obvitro.llaves.core.util.toHex

/** KDBX facade. `read` opens a 3.1 or 4 file; `write` hands the database to [KdbxWriter]. */
object Kdbx {
    /**
     * These values are matched against cipherId.toHex(), so they must be written exactly as toHex
     * formats them.
     */
    const val CIPHER_AES256_CBC = "31c1f2e6bf714350be5805216afc5aff"
    const val CIPHER_CHACHA20 = "d6038a2b8b6f4cb5a524339a31dbb59a"
    const val CIPHER_TWOFISH = "ad68f29f576f4bb9a36ad47af965346c"

    /**
     * KdbxParseException is caught before Exception so its typed error survives; any other
     * exception becomes Malformed, using its message or class name. Errors other than the two
     * listed still propagate.
     */
    fun read(fileBytes: ByteArray, credentials: Credentials): KdbxResult =
        try {
            KdbxResult.Success(readOrThrow(fileBytes, credentials))
        } catch (e: KdbxParseException) {
            KdbxResult.Failure(e.error)
        } catch (e: OutOfMemoryError) {
            // Reported as a user-visible failure rather than a crash.
            KdbxResult.Failure(KdbxError.Unsupported("not enough memory to open this vault"))
        } catch (e: StackOverflowError) {
            KdbxResult.Failure(KdbxError.Malformed("XML nested too deeply"))
        } catch (e: Exception) {
            KdbxResult.Failure(KdbxError.Malformed(e.message ?: e::class.simpleName ?: "malformed KDBX"))
        }

    /**
     * The database's KDF parameters, read from the clear header fields (with no key material or
     * decryption). Just enough to decide whether an import is within resource limits before its
     * key derivation is ever run. Null when the bytes aren't a KDBX we can read, carry no
     * parseable KDF, or (for KDBX 3.1) exceed the KDF limits.
     */
    fun peekKdf(fileBytes: ByteArray): KdfParameters? =
        try {
            // A bad signature throws in majorVersion and ends up as null through the catch below.
            when (majorVersion(fileBytes)) {
                // A non-null problem from Limits means the KDF is outside the limits, so the
                // result is dropped.
                3 -> Kdbx3Reader.kdf(fileBytes).takeIf { KdfParameters.Limits.problem(it) == null }
                // first keeps the KdfParameters and discards the salt.
                4 -> KdfCodec.read(KdbxHeader.read(fileBytes).kdfParameters).first
                else -> null
            }
        } catch (e: Exception) {
            null
        }

    fun write(database: KdbxDatabase, credentials: Credentials): ByteArray =
        KdbxWriter.write(database, credentials)

    private fun readOrThrow(fileBytes: ByteArray, credentials: Credentials): KdbxDatabase =
        when (val major = majorVersion(fileBytes)) {
            3 -> Kdbx3Reader.read(fileBytes, credentials)
            4 -> readKdbx4(fileBytes, credentials)
            else -> throw KdbxParseException(KdbxError.Unsupported("KDBX major version $major (we read 3.1 and 4)"))
        }

    /** Validates the signature and returns the file format's major version. */
    private fun majorVersion(fileBytes: ByteArray): Int {
        // The && short-circuits, so the second signature word is read only when the first one
        // matches.
        val r = BinaryReader(fileBytes)
        // The two KDBX signature words, compared as signed 32-bit values.
        if (r.i32() == KDBX_SIGNATURE_1 && r.i32() == KDBX_SIGNATURE_2) {
            // The first 16-bit version field is skipped; only the second is returned.
            r.u16()
            return r.u16()
        }
        throw KdbxParseException(KdbxError.Malformed("not a KDBX file (bad signature)"))
    }

    private fun readKdbx4(fileBytes: ByteArray, credentials: Credentials): KdbxDatabase {
        val header = KdbxHeader.read(fileBytes)
        // These exact bytes are what both the SHA-256 and the HMAC cover; r starts right after
        // them.
        val headerBytes = fileBytes.copyOfRange(0, header.length)
        val r = BinaryReader(fileBytes, header.length)

        // The header is followed by its SHA-256 and its HMAC.
        val storedHeaderSha = r.bytes(32)
        val storedHeaderHmac = r.bytes(32)
        // This check runs before any key derivation, so a corrupted header is reported as
        // Malformed without paying for the KDF.
        if (!constantTimeEquals(sha256(headerBytes), storedHeaderSha)) {
            throw KdbxParseException(KdbxError.Malformed("header integrity check failed"))
        }

        val (kdf, salt) = KdfCodec.read(header.kdfParameters)
        val keys = deriveKeys(kdf, salt, header.masterSeed, credentials)

        // These are declared outside the try as nullable so the finally can wipe whichever buffers
        // were actually created.
        var decrypted: ByteArray? = null
        var payload: ByteArray? = null
        try {
            // Wrong password / tampered header ⇒ no oracle (HMAC, constant-time). Runs inside the
            // try so the derived keys are wiped on this path too.
            val headerHmacKey = keys.headerHmacKey
            val headerAuthentic = try {
                constantTimeEquals(hmacSha256(headerHmacKey, headerBytes), storedHeaderHmac)
            } finally {
                headerHmacKey.fill(0)
            }
            if (!headerAuthentic) {
                // The HMAC key comes from the credentials, so a mismatch is reported as wrong
                // credentials rather than as a malformed file.
                throw KdbxParseException(KdbxError.WrongCredentials)
            }

            // Reads the rest of the file from r, just past the stored hash and HMAC.
            val ciphertext = HmacBlockStream.readAll(r, keys)
            decrypted = decrypt(header, keys.cipherKey, ciphertext)
            payload = if (header.compression == Compression.GZIP) gunzip(decrypted) else decrypted

            val inner = InnerHeader.read(payload)
            val parsed = try {
                KdbxXml.parse(
                    inner.xml,
                    inner.streamId,
                    inner.streamKey,
                    inner.binaries,
                    header.publicCustomData,
                )
            } finally {
                // The XML and the inner stream key are wiped whether parsing succeeds or throws.
                inner.xml.fill(0)
                inner.streamKey.fill(0)
            }
            // An unknown cipher has already thrown inside decrypt, so this mapping only sees the
            // three known ids.
            val cipher = cipherOf(header.cipherId)
            return KdbxDatabase(
                parsed.name,
                parsed.root,
                KdbxFormat(cipher, header.compression == Compression.GZIP, kdf),
                parsed.source,
            )
        } finally {
            keys.wipe()
            decrypted?.fill(0)
            payload?.fill(0)
        }
    }

    /**
     * Runs the KDF over the credentials' composite key and derives the keys from the result and
     * [masterSeed]. The composite key and transformed key are wiped before returning.
     */
    internal fun deriveKeys(
        kdf: KdfParameters,
        salt: ByteArray,
        masterSeed: ByteArray,
        credentials: Credentials,
    ): KeyDerivation {
        val compositeKey = credentials.compositeKey()
        val transformedKey = try {
            KdfCodec.transform(kdf, salt, compositeKey)
        } finally {
            compositeKey.fill(0)
        }
        // transformedKey is zeroed as soon as the constructor returns, so KeyDerivation may keep
        // only values computed from it, never the array itself.
        return try {
            KeyDerivation(masterSeed, transformedKey)
        } finally {
            transformedKey.fill(0)
        }
    }

    /**
     * Both CBC ciphers use encryptionIv as their IV, while ChaCha20 is set up with it as a stream
     * cipher, and process covers the whole ciphertext.
     */
    private fun decrypt(header: KdbxHeader, cipherKey: ByteArray, ciphertext: ByteArray): ByteArray =
        when (header.cipherId.toHex()) {
            CIPHER_AES256_CBC -> aesCbcDecrypt(cipherKey, header.encryptionIv, ciphertext)
            CIPHER_TWOFISH -> twofishCbcDecrypt(cipherKey, header.encryptionIv, ciphertext)
            CIPHER_CHACHA20 -> chaCha20Stream(cipherKey, header.encryptionIv).process(ciphertext)
            else -> throw KdbxParseException(KdbxError.Unsupported("cipher ${header.cipherId.toHex()}"))
        }

    /**
     * Turns the header id into the model's cipher enum, which goes into KdbxFormat with the
     * database.
     */
    private fun cipherOf(cipherId: ByteArray): KdbxCipher = when (cipherId.toHex()) {
        CIPHER_AES256_CBC -> KdbxCipher.AES256_CBC
        CIPHER_TWOFISH -> KdbxCipher.TWOFISH
        CIPHER_CHACHA20 -> KdbxCipher.CHACHA20
        else -> throw KdbxParseException(KdbxError.Unsupported("cipher ${cipherId.toHex()}"))
    }
}
