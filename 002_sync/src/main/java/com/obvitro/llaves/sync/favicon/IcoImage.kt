/*
 * Picks and decodes one image out of an ICO file into ARGB pixels. decode checks the header and
 * walks the directory from the largest advertised side down, cutting out each entry's bytes. It
 * hands PNG entries to the caller's decoder and reads the rest with dib. dib turns an uncompressed
 * bitmap into top-row-first ARGB, using either the bitmap's own alpha or its AND mask.
 */
package com.obvitro.llaves.sync.favicon

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * An ICO: several images in one file, each either a PNG or a bitmap without the file header
 * a `.bmp` carries.
 */
object IcoImage {
    /** Size of the ICO file header. */
    private const val HEADER = 6
    /** Size of one directory entry. */
    private const val ENTRY = 16
    /** Largest width or height accepted for a bitmap. */
    private const val MAX_SIDE = 1024

    /** True when the bytes start with the ICO header: reserved 0, then type 1. */
    fun isIco(bytes: ByteArray) = bytes.size >= HEADER &&
        bytes[0].toInt() == 0 && bytes[1].toInt() == 0 && bytes[2].toInt() == 1 && bytes[3].toInt() == 0

    /**
     * Checks only the first four signature bytes, though at least eight must be present.
     */
    fun isPng(bytes: ByteArray) = bytes.size >= 8 &&
        bytes[0] == 0x89.toByte() && bytes[1].toInt() == 'P'.code && bytes[2].toInt() == 'N'.code && bytes[3].toInt() == 'G'.code

    /**
     * Decodes the images in order of their advertised size, largest first, and returns the
     * first that decodes. An image is read as a PNG when it starts like one and as a bitmap
     * otherwise; entries that reach past the file's end are skipped. Null when this is not an
     * ico, its directory does not fit, or no image decodes.
     *
     * [decodePng] receives one whole PNG.
     */
    fun decode(bytes: ByteArray, decodePng: (ByteArray) -> Pixels?): Pixels? {
        if (!isIco(bytes)) return null
        val little = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val count = little.getShort(4).toInt() and 0xffff
        // The whole directory must fit: three entries need 6 + 3 * 16 = 54 bytes.
        if (count == 0 || HEADER + count * ENTRY > bytes.size) return null
        // The sort is stable, so ties keep directory order; a side byte of 0 sorts first as 256.
        for (entry in (0 until count).sortedByDescending { side(bytes, it) }) {
            val at = HEADER + entry * ENTRY
            val size = little.getInt(at + 8)
            val offset = little.getInt(at + 12)
            // The sum is a Long so a large offset plus size cannot wrap and pass the check.
            if (size <= 0 || offset < 0 || offset.toLong() + size > bytes.size) continue
            val image = bytes.copyOfRange(offset, offset + size)
            // Any exception from a malformed bitmap, such as a read past its end, becomes null and
            // the next entry is tried.
            val pixels = if (isPng(image)) decodePng(image) else runCatching { dib(image) }.getOrNull()
            if (pixels != null) return pixels
        }
        return null
    }

    /** The side the directory advertises for an entry; 0 stands for 256. */
    private fun side(bytes: ByteArray, entry: Int) =
        (bytes[HEADER + entry * ENTRY].toInt() and 0xff).let { if (it == 0) 256 else it }

    /**
     * Reads an uncompressed bitmap: the header, its palette, the pixels, which run from the
     * bottom row up, and the AND mask after them, which is used only when the pixels carry no
     * alpha of their own.
     */
    private fun dib(bytes: ByteArray): Pixels? {
        val little = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val headerSize = little.getInt(0)
        val width = little.getInt(4)
        // For example, a 32 by 32 icon stores 64 here.
        val height = little.getInt(8) / 2 // The header's height counts the mask's rows too.
        val bits = little.getShort(14).toInt()
        if (headerSize < 40 || little.getInt(16) != 0) return null // A real header, and one that is not compressed.
        if (bits !in listOf(1, 4, 8, 24, 32)) return null
        if (width !in 1..MAX_SIDE || height !in 1..MAX_SIDE) return null

        val palette = if (bits > 8) 0 else 1 shl bits
        // A colour count at offset 32 outside 1..palette means a full palette: a 4-bit bitmap with
        // 0 there uses 16 entries.
        val used = if (bits > 8) 0 else little.getInt(32).takeIf { it in 1..palette } ?: palette
        val paletteAt = headerSize
        val pixelsAt = paletteAt + used * 4
        // Rows are padded to whole 4-byte words: 10 pixels at 4 bits are 40 bits, giving 8 bytes.
        val rowBytes = 4 * ((width * bits + 31) / 32)
        val maskAt = pixelsAt + rowBytes * height
        // The mask has one bit per pixel with the same padding, so a 32-pixel row takes 4 bytes.
        val maskRowBytes = 4 * ((width + 31) / 32)
        if (maskAt > bytes.size) return null
        // The pixels must fit, but a short mask is only skipped, and pixels then stay opaque
        // unless alpha is carried.
        val hasMask = maskAt + maskRowBytes * height <= bytes.size

        /** One pixel as ARGB, read from its row at the bitmap's bit depth. */
        fun pixel(x: Int, y: Int): Int {
            val row = pixelsAt + y * rowBytes
            return when (bits) {
                32 -> little.getInt(row + x * 4)
                24 -> 0xff shl 24 or
                    (bytes[row + x * 3 + 2].toInt() and 0xff shl 16) or
                    (bytes[row + x * 3 + 1].toInt() and 0xff shl 8) or
                    (bytes[row + x * 3].toInt() and 0xff)
                else -> {
                    val bit = x * bits
                    // Indices are packed from the high bits down: at 4 bits, x = 3 is bit 12, so
                    // byte 1 is shifted by 0 and masked to its low nibble.
                    val index = bytes[row + bit / 8].toInt() and 0xff shr (8 - bits - bit % 8) and ((1 shl bits) - 1)
                    if (index >= used) 0xff shl 24
                    else 0xff shl 24 or (little.getInt(paletteAt + index * 4) and 0xffffff)
                }
            }
        }

        // A 32-bit bitmap's alpha is used only when some pixel has a non-zero alpha.
        val alphaCarried = bits == 32 && (0 until height).any { y ->
            (0 until width).any { x -> pixel(x, y).ushr(24) != 0 }
        }
        val argb = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // A set mask bit, read high bit first, marks a transparent pixel.
                val masked = hasMask && bytes[maskAt + y * maskRowBytes + x / 8].toInt() shr (7 - x % 8) and 1 == 1
                // Without carried alpha, a masked pixel becomes fully transparent and any other is
                // forced opaque, overriding whatever top byte a 32-bit pixel holds.
                val color = pixel(x, y)
                // The mask reads bottom row first, like everything else here.
                argb[(height - 1 - y) * width + x] =
                    if (alphaCarried) color else if (masked) 0 else 0xff shl 24 or color
            }
        }
        return Pixels(width, height, argb)
    }
}
