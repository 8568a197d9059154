package core.cache.definition.encoder

import core.buffer.read.BufferReader
import core.buffer.write.BufferWriter
import java.awt.image.BufferedImage
import java.nio.ByteBuffer

/**
 * A sprite of index 8 (one archive per sprite, file 0). The file holds the frames' pixel data from
 * the start, then the shared palette, then a trailer read from the end: max width, max height,
 * palette size - 1, per-frame x offsets, y offsets, widths and heights, and last the frame count.
 */
class SpriteEncoder(val id: Int, val images: MutableList<BufferedImage> = mutableListOf()) {

    /**
     * Writes every frame at offset 0,0 with its own size, row-major, with an alpha plane only when
     * some pixel is partly transparent. Fully transparent pixels use palette index 0. When the
     * frames hold more than 255 colours, the low bits of each channel are cleared until they fit.
     */
    fun encode(): ByteBuffer {
        val frames = images.map { it.getRGB(0, 0, it.width, it.height, null, 0, it.width) }
        val colours = HashSet<Int>()
        frames.forEach { px -> px.forEach { if (it ushr 24 != 0) colours += it and 0xFFFFFF } }
        var mask = 0xFFFFFF
        var reduced: Set<Int> = colours
        // Bits cleared per channel (red, green, blue), one more at a time: blue, red, then green.
        val cleared = IntArray(3)
        var step = 0
        while (reduced.size > 255) {
            cleared[intArrayOf(2, 0, 1)[step++ % 3]]++
            mask = cleared.fold(0) { m, bits -> (m shl 8) or ((0xFF shl bits) and 0xFF) }
            reduced = colours.mapTo(HashSet()) { it and mask }
        }
        val colourList = reduced.sorted()
        val palette = HashMap<Int, Int>()
        colourList.forEachIndexed { i, rgb -> palette[rgb] = i + 1 }

        val out = BufferWriter(frames.sumOf { it.size * 2 } + palette.size * 3 + images.size * 8 + 7)
        for (px in frames) {
            val alpha = px.any { val a = it ushr 24; a != 0 && a != 255 }
            out.writeByte(if (alpha) 2 else 0)
            px.forEach { out.writeByte(if (it ushr 24 == 0) 0 else palette.getValue(it and mask)) }
            if (alpha) px.forEach { out.writeByte(it ushr 24) }
        }
        colourList.forEach { out.writeMedium(it) }
        out.writeShort(images.maxOfOrNull { it.width } ?: 0)
        out.writeShort(images.maxOfOrNull { it.height } ?: 0)
        out.writeByte(palette.size)
        repeat(images.size * 2) { out.writeShort(0) }
        images.forEach { out.writeShort(it.width) }
        images.forEach { out.writeShort(it.height) }
        out.writeShort(images.size)
        return ByteBuffer.wrap(out.toArray())
    }

    companion object {
        val sprites = mutableMapOf<Int, SpriteEncoder>()

        /** A new encoder for [image] with the next free id; null when the image is too large. */
        fun addSprite(image: BufferedImage): SpriteEncoder? {
            if (image.width > 0xFFFF || image.height > 0xFFFF) return null
            return SpriteEncoder((sprites.keys.maxOrNull() ?: -1) + 1, mutableListOf(image))
        }

        /** Each frame becomes an ARGB image of the max width and height, drawn at its offset. */
        fun decode(id: Int, data: ByteArray): SpriteEncoder {
            val reader = BufferReader(data)
            reader.position = data.size - 2
            val count = reader.readUnsignedShort()
            val trailer = data.size - 7 - count * 8
            reader.position = trailer
            val maxWidth = reader.readUnsignedShort()
            val maxHeight = reader.readUnsignedShort()
            val paletteSize = reader.readUnsignedByte() + 1
            val (offsetX, offsetY, widths, heights) = List(4) { IntArray(count) { reader.readUnsignedShort() } }
            reader.position = trailer - (paletteSize - 1) * 3
            val palette = IntArray(paletteSize) { if (it == 0) 0 else reader.readMedium() }

            reader.position = 0
            val images = MutableList(count) { f ->
                val w = widths[f]
                val h = heights[f]
                val flags = reader.readUnsignedByte()
                fun plane() = if (flags and 1 == 0) reader.readBytes(w * h)
                else ByteArray(w * h).also { for (x in 0 until w) for (y in 0 until h) it[x + y * w] = reader.readByte().toByte() }
                val indices = plane()
                val alpha = if (flags and 2 != 0) plane() else null
                val pixels = IntArray(w * h) {
                    val colour = palette[indices[it].toInt() and 0xFF]
                    when {
                        alpha != null -> (alpha[it].toInt() shl 24) or colour
                        indices[it].toInt() == 0 -> 0
                        else -> colour or (0xFF shl 24)
                    }
                }
                BufferedImage(maxOf(maxWidth, offsetX[f] + w, 1), maxOf(maxHeight, offsetY[f] + h, 1), BufferedImage.TYPE_INT_ARGB)
                    .apply { if (w > 0 && h > 0) setRGB(offsetX[f], offsetY[f], w, h, pixels, 0, w) }
            }
            return SpriteEncoder(id, images)
        }
    }
}
