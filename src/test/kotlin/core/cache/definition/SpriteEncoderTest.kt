/*
 * Checks that SpriteEncoder keeps the size and every ARGB pixel of its frames across encode and
 * decode. It covers fully transparent, opaque and partly transparent pixels, two frames, and an
 * image with many colours.
 */
package core.cache.definition

import core.cache.definition.encoder.SpriteEncoder
import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SpriteEncoderTest {
    /**
     * Builds a TYPE_INT_ARGB image whose pixel at (x, y) is pixel(x, y).
     */
    private fun image(w: Int, h: Int, pixel: (Int, Int) -> Int) = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        .apply { for (x in 0 until w) for (y in 0 until h) setRGB(x, y, pixel(x, y)) }

    /**
     * Encodes the frames as sprite 7 and decodes the array back with the same id.
     */
    private fun roundTrip(vararg images: BufferedImage) =
        SpriteEncoder.decode(7, SpriteEncoder(7, images.toMutableList()).encode().array()).images

    private fun assertSame(expected: BufferedImage, actual: BufferedImage) {
        assertEquals(expected.width to expected.height, actual.width to actual.height)
        for (x in 0 until expected.width) for (y in 0 until expected.height)
            assertEquals(expected.getRGB(x, y), actual.getRGB(x, y), "pixel $x,$y")
    }

    @Test
    fun `opaque colours and transparent pixels round-trip`() {
        val colours = intArrayOf(0, 0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF000000.toInt(), 0xFF123456.toInt())
        // (x + y) % 5 cycles the five colours over the 5 by 3 image, so transparent 0 sits among
        // the opaque colours.
        val img = image(5, 3) { x, y -> colours[(x + y) % colours.size] }
        assertSame(img, roundTrip(img).single())
    }

    @Test
    fun `partial alpha is kept`() {
        // Column 0 is transparent; elsewhere alpha is x * 60 + y, so at x = 3, y = 3 it is 183, a
        // partial alpha.
        val img = image(4, 4) { x, y -> if (x == 0) 0 else ((x * 60 + y) shl 24) or 0x336699 }
        assertSame(img, roundTrip(img).single())
    }

    @Test
    fun `two frames are kept`() {
        val a = image(3, 2) { x, _ -> if (x == 1) 0 else 0xFFAA0000.toInt() }
        val b = image(3, 2) { _, y -> 0xFF0000BB.toInt() + y }
        val frames = roundTrip(a, b)
        assertEquals(2, frames.size)
        assertSame(a, frames[0])
        assertSame(b, frames[1])
    }

    @Test
    fun `more than 255 colours still encode`() {
        // Red steps by 6 and green by 8, giving 40 * 30 = 1200 different colours; only the frame
        // size is checked.
        val img = image(40, 30) { x, y -> (0xFF shl 24) or (x * 6 shl 16) or (y * 8 shl 8) or (x + y) }
        val frame = roundTrip(img).single()
        assertEquals(40 to 30, frame.width to frame.height)
    }
}
