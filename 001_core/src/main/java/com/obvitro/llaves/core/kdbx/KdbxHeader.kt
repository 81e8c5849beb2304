/*
 * Parses the cleartext KDBX4 header from the start of a file's bytes. read checks the two
 * signature words. It then reads the minor and major version and rejects any major version other
 * than 4. After that it loops over type-length-value fields until the END id. Required fields are
 * checked only after the loop, through requireField. Every failure is raised as a
 * KdbxParseException carrying Malformed or Unsupported. The recorded length tells callers where
 * the header ends.
 */
package com.obvitro.llaves.core.kdbx

/**
 * The cleartext header of a KDBX4 file: the signature, version, and the outer cipher / KDF
 * parameters. Created by [read].
 */
internal class KdbxHeader private constructor(
    val majorVersion: Int,
    val minorVersion: Int,
    val cipherId: ByteArray,
    val compression: Compression,
    val masterSeed: ByteArray,
    val encryptionIv: ByteArray,
    val kdfParameters: VariantDictionary,
    val publicCustomData: ByteArray?,
    /** Total header length in bytes — including the end-of-header sentinel field. */
    val length: Int,
) {
    companion object {
        private const val END = 0x00
        private const val CIPHER_ID = 0x02
        private const val COMPRESSION_FLAGS = 0x03
        private const val MASTER_SEED = 0x04
        private const val ENCRYPTION_IV = 0x07
        private const val KDF_PARAMETERS = 0x0B
        private const val PUBLIC_CUSTOM_DATA = 0x0C

        fun read(fileBytes: ByteArray): KdbxHeader {
            val reader = BinaryReader(fileBytes)
            // The two 32-bit KeePass file signature words.
            if (reader.i32() != KDBX_SIGNATURE_1 || reader.i32() != KDBX_SIGNATURE_2) {
                throw KdbxParseException(KdbxError.Malformed("not a KDBX file (bad signature)"))
            }
            val minorVersion = reader.u16() // KDBX4 stores minor before major
            val majorVersion = reader.u16()
            if (majorVersion != 4) {
                throw KdbxParseException(KdbxError.Unsupported("KDBX major version $majorVersion (this reader takes 4; 3.1 has its own)"))
            }
            var cipherId: ByteArray? = null
            var compression: Compression? = null
            var masterSeed: ByteArray? = null
            var encryptionIv: ByteArray? = null
            var kdfParameters: VariantDictionary? = null
            var publicCustomData: ByteArray? = null
            // Each field is a one-byte id, a 32-bit length, and that many bytes. When an id
            // repeats, the later value overwrites the earlier one. The END field's payload is
            // consumed before the break.
            while (true) {
                val id = reader.u8()
                val data = reader.bytes(reader.i32())
                when (id) {
                    END -> break
                    CIPHER_ID -> cipherId = data
                    // The flag is the first four bytes of the field data; any value other than 0
                    // or 1 is rejected as unsupported.
                    COMPRESSION_FLAGS -> compression = when (BinaryReader(data).i32()) {
                        0 -> Compression.NONE
                        1 -> Compression.GZIP
                        else -> throw KdbxParseException(KdbxError.Unsupported("compression flag"))
                    }
                    MASTER_SEED -> masterSeed = data
                    ENCRYPTION_IV -> encryptionIv = data
                    // KDF parameters are parsed as soon as they are met, so a bad dictionary fails
                    // here, before later fields are read.
                    KDF_PARAMETERS -> kdfParameters = VariantDictionary.parse(data)
                    PUBLIC_CUSTOM_DATA -> publicCustomData = data
                    // Unknown field ids carry data that is ignored.
                }
            }
            // Arguments are evaluated in order, so if several fields are missing, the error names
            // the first one, the cipher. Public custom data is optional and may stay null.
            return KdbxHeader(
                majorVersion = majorVersion,
                minorVersion = minorVersion,
                cipherId = requireField(cipherId, "cipher"),
                compression = requireField(compression, "compression"),
                masterSeed = requireField(masterSeed, "master seed"),
                encryptionIv = requireField(encryptionIv, "encryption IV"),
                kdfParameters = requireField(kdfParameters, "KDF parameters"),
                publicCustomData = publicCustomData,
                length = reader.position,
            )
        }

        /**
         * Turns an absent required field into a Malformed error that names the field.
         */
        private fun <T : Any> requireField(value: T?, what: String): T =
            value ?: throw KdbxParseException(KdbxError.Malformed("missing header field: $what"))
    }
}

// KeePass 2.x file signatures
internal const val KDBX_SIGNATURE_1 = 0x9AA2D903.toInt()
internal const val KDBX_SIGNATURE_2 = 0xB54BFB67.toInt()
