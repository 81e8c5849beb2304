/*
 * Parses the decrypted KDBX4 inner header, which is a run of fields each made of a one-byte id, a
 * 32-bit size and that many bytes of data. The inner stream id and key and each binary are
 * collected in order. The end field stops the loop, and everything after it becomes the XML
 * payload. If the id or key never appeared, parsing fails.
 */
package com.obvitro.llaves.core.kdbx

/** KDBX4 inner header. */
internal class InnerHeader private constructor(
    val streamId: Int,
    val streamKey: ByteArray,
    val binaries: List<ByteArray>,
    /** The XML payload that follows the terminator field. */
    val xml: ByteArray,
) {
    companion object {
        private const val FIELD_END = 0x00
        private const val FIELD_STREAM_ID = 0x01
        private const val FIELD_STREAM_KEY = 0x02
        private const val FIELD_BINARY = 0x03

        fun read(payload: ByteArray): InnerHeader {
            val r = BinaryReader(payload)
            var streamId: Int? = null
            var streamKey: ByteArray? = null
            val binaries = ArrayList<ByteArray>()

            while (true) {
                // Each field's data is read before its id is inspected, so unknown ids are
                // consumed and ignored without an else branch.
                val id = r.u8()
                val size = r.i32()
                val data = r.bytes(size)
                when (id) {
                    FIELD_END -> {
                        // The end field's own data has already been read, so the XML starts right
                        // after it.
                        val xml = payload.copyOfRange(r.position, payload.size)
                        return InnerHeader(
                            streamId = streamId ?: throw KdbxParseException(KdbxError.Malformed("missing inner stream id")),
                            streamKey = streamKey ?: throw KdbxParseException(KdbxError.Malformed("missing inner stream key")),
                            binaries = binaries,
                            xml = xml,
                        )
                    }
                    // The stream id is the first four bytes of the field data, read with the same
                    // reader rules.
                    FIELD_STREAM_ID -> streamId = BinaryReader(data).i32()
                    FIELD_STREAM_KEY -> streamKey = data
                    // Binaries keep their file order, so a binary's position in the list is its
                    // index.
                    FIELD_BINARY -> binaries.add(data)
                    // Unknown inner-header field: skip.
                }
            }
        }
    }
}
