/*
 * Builds an ICO file by hand, with a bitmap image and a larger PNG image. It checks that decode
 * tries the largest image first through the caller's PNG decoder and falls back to reading the
 * bitmap itself.
 */
package com.obvitro.llaves.sync.favicon

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class IcoImageTest {
    /** An ICO holding a 2×2 24-bit bitmap (bottom-left red, bottom-right masked) and a 256px PNG. */
    private fun ico(): ByteArray {
        // Only the eight-byte PNG signature; the test's decoder lambda never parses it.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
        // Info header of 40 bytes, width 2, height 4 (colour rows plus mask rows), one plane, 24
        // bits. Colour rows are 6 bytes padded to 8, bottom row first at 40. The AND mask rows
        // start at 56.
        val dib = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0, 40).putInt(4, 2).putInt(8, 4).putShort(12, 1).putShort(14, 24)
            .put(42, 0xff.toByte()) // bottom row, x = 0: blue 0, green 0, red 255
            .put(56, 0x40) // AND mask, bottom row, x = 1
        // Directory with type 1 and two 16-byte entries. The bitmap is 64 bytes at offset 38, and
        // the PNG's width byte 0 means 256, placed at 38 + 64 = 102.
        val file = ByteBuffer.allocate(6 + 32 + 64 + png.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(2, 1).putShort(4, 2)
            .put(6, 2).putInt(6 + 8, 64).putInt(6 + 12, 38)
            .put(22, 0).putInt(22 + 8, png.size).putInt(22 + 12, 102)
            .put(38, dib.array()).put(102, png)
        return file.array()
    }

    @Test
    fun `the largest image decodes first, through the caller's PNG decoder, else the bitmap is read`() {
        val decoded = Pixels(256, 256, IntArray(256 * 256))
        assertSame(decoded, IcoImage.decode(ico()) { decoded })
        val bitmap = IcoImage.decode(ico()) { null }!!
        // Pixels in top-down order: the top row is opaque black, then bottom-left red, and
        // bottom-right is fully transparent through its mask bit.
        assertEquals(listOf(0xff000000.toInt(), 0xff000000.toInt(), 0xffff0000.toInt(), 0), bitmap.argb.toList())
        // A header claiming one image with no directory entry decodes to null.
        assertNull(IcoImage.decode(byteArrayOf(0, 0, 1, 0, 1, 0)) { decoded })
    }
}
