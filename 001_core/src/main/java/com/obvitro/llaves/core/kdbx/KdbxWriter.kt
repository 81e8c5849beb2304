/*
 * Serializes a KdbxDatabase into KDBX 4.1 bytes. write generates a fresh master seed, KDF salt,
 * inner stream key and IV on every call and derives the keys from them. It then rebuilds the XML
 * with a new ChaCha20 protector and a compacted binary pool, compresses the payload if the format
 * asks for it, encrypts it and frames it. buildHeader and buildInnerHeader share one field layout
 * through headerField and innerField. buildHmacBlocks splits the ciphertext and passes each block
 * to appendHmacBlock. Derived keys and plaintext buffers live only inside write's try and are
 * zeroed in its finally, also when an exception is thrown.
 */
package com.obvitro.llaves.core.kdbx

import com.obvitro.llaves.core.crypto.aesCbcEncrypt
import com.obvitro.llaves.core.crypto.chaCha20Stream
import com.obvitro.llaves.core.crypto.hmacSha256
import com.obvitro.llaves.core.crypto.secureRandomBytes
import com.obvitro.llaves.core.crypto.sha256
import com.obvitro.llaves.core.crypto.twofishCbcEncrypt
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters
import com.obvitro.llaves.core.util.hexToBytes

/**
 * Writer del contenedor KDBX 4.x.
 *
 * Toma un [KdbxDatabase] (con su [KdbxSource]: documento XML + valores protegidos
 * en claro) y produce el archivo:
 *
 * ```
 * [Cabecera KDBX4] [SHA256(cabecera)] [HMAC-SHA256(cabecera)] [bloques HMAC de 1 MiB]
 * ```
 *
 * El payload (inner header + XML) se comprime si el formato lo pide, se cifra y se
 * parte en bloques HMAC. Las claves y el payload en claro se ponen a cero al salir
 * (`finally`).
 */
object KdbxWriter {

    private const val FIELD_END = 0
    private const val FIELD_CIPHER_ID = 2
    private const val FIELD_COMPRESSION = 3
    private const val FIELD_MASTER_SEED = 4
    private const val FIELD_ENCRYPTION_IV = 7
    private const val FIELD_KDF_PARAMETERS = 11
    private const val FIELD_PUBLIC_CUSTOM_DATA = 12

    /** Campos del inner header (KDBX4). */
    private const val INNER_FIELD_END = 0x00
    private const val INNER_FIELD_STREAM_ID = 0x01
    private const val INNER_FIELD_STREAM_KEY = 0x02
    private const val INNER_FIELD_BINARY = 0x03
    private const val INNER_STREAM_CHACHA20 = 3 // ProtectedStreamAlgorithm.ChaCha20

    /** Tamaño de bloque HMAC: 1 MiB. */
    private const val HMAC_BLOCK_SIZE = 1 shl 20

    /**
     * Returns the complete file. It throws KdbxParseException when the KDF parameters exceed the
     * limits or the database has no XML source. Two calls on the same database give different
     * bytes because every random value is regenerated.
     */
    fun write(database: KdbxDatabase, credentials: Credentials): ByteArray {
        val format = database.format
        // Si los parámetros del KDF exceden los topes admitidos, no se escribe un
        // archivo que luego se rechazaría al leerlo.
        KdfParameters.Limits.problem(format.kdf)?.let { throw KdbxParseException(KdbxError.Unsupported(it)) }
        val masterSeed = secureRandomBytes(32)
        val kdfSalt = secureRandomBytes(32)
        val innerStreamKey = secureRandomBytes(64)
        // ChaCha20 takes a 12-byte nonce, while AES and Twofish in CBC mode take a 16-byte IV that
        // matches their block size.
        val encryptionIv = secureRandomBytes(if (format.cipher == KdbxCipher.CHACHA20) 12 else 16)

        // Claves y buffers con vida de secreto → cerrar con `finally` al salir.
        val keys = Kdbx.deriveKeys(format.kdf, kdfSalt, masterSeed, credentials)
        // These are nullable so the finally block can wipe whatever was allocated before a failure
        // and skip the rest.
        var plaintext: ByteArray? = null
        var innerPayload: ByteArray? = null
        try {
            // Keystream ChaCha20 nuevo para los valores protegidos del XML reconstruido.
            val protector = innerStream(INNER_STREAM_CHACHA20, innerStreamKey)
            val source = database.source
                ?: throw KdbxParseException(KdbxError.Malformed("vault has no XML source"))
            // Compacta el pool binario y remapea los índices de las referencias.
            val binaryPool = BinaryPool.compact(source)
            // The protector is built from the same innerStreamKey that goes into the inner header,
            // so a reader can recreate the keystream that hid the protected values.
            val xml = TreeSerializer.serialize(source, protector, binaryPool.remap)
            innerPayload = buildInnerHeader(innerStreamKey, binaryPool.binaries) + xml
            // The concatenation above copied the XML bytes, so the original array is zeroed here
            // instead of being left with cleartext inside.
            xml.fill(0)

            // Without compression, plaintext and innerPayload are the same array, so the finally
            // block zeroes it twice without harm.
            plaintext = if (format.compressed) gzip(innerPayload) else innerPayload
            val streamCipher = encrypt(format.cipher, keys.cipherKey, encryptionIv, plaintext)

            val headerBytes = buildHeader(format, masterSeed, encryptionIv, kdfSalt, source.publicCustomData)
            // The SHA-256 is appended right after the header. The HMAC below is computed over the
            // header bytes only and does not cover this hash.
            val headerWithHash = headerBytes + sha256(headerBytes)
            val headerHmacKey = keys.headerHmacKey
            val headerHmac = try {
                hmacSha256(headerHmacKey, headerBytes)
            } finally {
                headerHmacKey.fill(0)
            }
            return headerWithHash + headerHmac + buildHmacBlocks(streamCipher, keys)
        } finally {
            keys.wipe()
            innerStreamKey.fill(0)
            innerPayload?.fill(0)
            plaintext?.fill(0)
        }
    }

    private fun buildHeader(
        format: KdbxFormat,
        masterSeed: ByteArray,
        iv: ByteArray,
        kdfSalt: ByteArray,
        publicCustomData: ByteArray?,
    ): ByteArray {
        // The layout is the signature, then the version, then typed fields closed by FIELD_END.
        // Public custom data is written only when the source carries some.
        val out = BinaryWriter()
        // Firma KDBX
        out.i32(KDBX_SIGNATURE_1)
        out.i32(KDBX_SIGNATURE_2)
        // Versión 4.1: menor y luego mayor
        out.u16(1)
        out.u16(4)

        // The field order is fixed here. The cipher id is the raw byte form of the hex constant
        // that cipherId returns.
        headerField(out, FIELD_CIPHER_ID, cipherId(format.cipher))
        headerField(out, FIELD_COMPRESSION, littleEndian32(if (format.compressed) 1 else 0))
        headerField(out, FIELD_MASTER_SEED, masterSeed)
        headerField(out, FIELD_ENCRYPTION_IV, iv)
        headerField(out, FIELD_KDF_PARAMETERS, KdfCodec.write(format.kdf, kdfSalt))
        publicCustomData?.let { headerField(out, FIELD_PUBLIC_CUSTOM_DATA, it) }
        headerField(out, FIELD_END, byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A))
        return out.toByteArray()
    }

    /**
     * The inner header always names the ChaCha20 inner stream, then its key, then one binary field
     * per entry of the compacted pool in list order. An empty end field closes it.
     */
    private fun buildInnerHeader(innerStreamKey: ByteArray, binaries: List<ByteArray>): ByteArray {
        val out = BinaryWriter()
        innerField(out, INNER_FIELD_STREAM_ID, littleEndian32(INNER_STREAM_CHACHA20))
        innerField(out, INNER_FIELD_STREAM_KEY, innerStreamKey)
        for (binary in binaries) innerField(out, INNER_FIELD_BINARY, binary)
        innerField(out, INNER_FIELD_END, ByteArray(0))
        // El buffer contiene la inner stream key y los adjuntos: se pone a cero tras la copia.
        try {
            return out.toByteArray()
        } finally {
            out.wipe()
        }
    }

    /**
     * Emite la secuencia de bloques HMAC. El bloque i autentica
     * [uint64-LE índice][uint32-LE tamaño][ciphertext bloque] con la clave HMAC
     * derivada del índice. El último bloque es de tamaño 0 y marca el fin del stream.
     */
    private fun buildHmacBlocks(ciphertext: ByteArray, keys: KeyDerivation): ByteArray {
        // Each frame adds a 32-byte MAC and a 4-byte size, which is 36 bytes. For 2.5 MiB of
        // ciphertext, blocks 0 and 1 hold 1 MiB each, block 2 holds 0.5 MiB and block 3 is the
        // empty terminator. That makes four frames, which matches the (2 + 2) * 36 reserved bytes.
        val out = BinaryWriter(ciphertext.size + (ciphertext.size / HMAC_BLOCK_SIZE + 2) * 36)
        var index = 0L
        var offset = 0
        while (offset < ciphertext.size) {
            val size = minOf(HMAC_BLOCK_SIZE, ciphertext.size - offset)
            val block = ciphertext.copyOfRange(offset, offset + size)
            appendHmacBlock(out, keys, index, block)
            offset += size
            index++
        }
        // The zero-length terminator is always written, so empty ciphertext produces just this one
        // frame with index 0.
        appendHmacBlock(out, keys, index, ByteArray(0))
        return out.toByteArray()
    }

    private fun appendHmacBlock(out: BinaryWriter, keys: KeyDerivation, index: Long, block: ByteArray) {
        // The index is authenticated but never written to the output, so a reader must count the
        // blocks itself to verify each MAC.
        val message = littleEndian64(index) + littleEndian32(block.size) + block
        // Each block uses its own key derived from its index, and that key is zeroed right after
        // the MAC is computed.
        val blockKey = keys.blockHmacKey(index)
        val mac = try {
            hmacSha256(blockKey, message)
        } finally {
            blockKey.fill(0)
        }
        out.bytes(mac)
        out.i32(block.size)
        out.bytes(block)
    }

    private fun encrypt(cipher: KdbxCipher, key: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray =
        when (cipher) {
            KdbxCipher.AES256_CBC -> aesCbcEncrypt(key, iv, plaintext)
            KdbxCipher.CHACHA20 -> chaCha20Stream(key, iv).process(plaintext)
            KdbxCipher.TWOFISH -> twofishCbcEncrypt(key, iv, plaintext)
        }

    /**
     * Each cipher maps to a fixed 16-byte identifier for the header. The when is exhaustive, so a
     * new KdbxCipher value needs a branch here and in encrypt before the code compiles.
     */
    private fun cipherId(cipher: KdbxCipher): ByteArray = when (cipher) {
        KdbxCipher.AES256_CBC -> Kdbx.CIPHER_AES256_CBC
        KdbxCipher.CHACHA20 -> Kdbx.CIPHER_CHACHA20
        KdbxCipher.TWOFISH -> Kdbx.CIPHER_TWOFISH
    }.hexToBytes()

    /**
     * Both field writers emit the id as one byte, then the data length, then the data. A
     * zero-length array yields only the id and the length, as the inner end field does.
     */
    private fun headerField(out: BinaryWriter, id: Int, data: ByteArray) {
        out.u8(id)
        out.i32(data.size)
        out.bytes(data)
    }

    private fun innerField(out: BinaryWriter, id: Int, data: ByteArray) {
        out.u8(id)
        out.i32(data.size)
        out.bytes(data)
    }
}
