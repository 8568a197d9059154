/*
 * Draws one image at a zoom factor, offset so that the scaled image is centred; the offset is
 * recomputed when the image changes or the panel is resized.
 */
package app.ui

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.image.BufferedImage
import javax.swing.JPanel

/** Shows an image scaled by a zoom factor with nearest-neighbour sampling, centred in the panel. */
class ImagePanel : JPanel() {
    private var image: BufferedImage? = null
    private var zoom = 1.0
    private var drawX = 0
    private var drawY = 0

    init {
        preferredSize = Dimension(400, 400)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                centerImage()
                repaint()
            }
        })
    }

    fun setImage(image: BufferedImage?) {
        this.image = image
        centerImage()
        repaint()
    }

    fun setZoom(zoom: Double) {
        // Only stores the factor; the offset and the picture change only at the next centerImage
        // and repaint.
        this.zoom = zoom.coerceAtLeast(0.01)
    }

    fun centerImage() {
        val img = image ?: return
        // A 300-wide panel and a 100-wide image at zoom 2 give (300 - 200) / 2 = 50; a scaled
        // image wider than the panel gives a negative offset and is clipped on both sides.
        drawX = (width - (img.width * zoom).toInt()) / 2
        drawY = (height - (img.height * zoom).toInt()) / 2
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val img = image ?: return
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
        g2.drawImage(img, drawX, drawY, (img.width * zoom).toInt(), (img.height * zoom).toInt(), null)
        g2.dispose()
    }
}
