/*
 * Fades its content in. A Swing timer raises the opacity by 0.07 every 16 ms, which takes 15 ticks
 * (about 240 ms) to reach 1, and paint draws the whole subtree through an alpha composite.
 */
package app.ui

import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.Timer

/**
 * Holds [content] and fades it in over about a quarter of a second once shown.
 */
class FadePanel(val content: JComponent) : JPanel(BorderLayout()) {
    private var alpha = 0f
    private val timer = Timer(16) {
        alpha = (alpha + 0.07f).coerceAtMost(1f)
        if (alpha >= 1f) (it.source as Timer).stop()
        repaint()
    }

    init {
        isOpaque = false
        add(content, BorderLayout.CENTER)
        timer.start()
    }

    override fun paint(g: Graphics) {
        // Works on a copy so the composite does not carry over into the caller's Graphics.
        val g2 = g.create() as Graphics2D
        g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)
        super.paint(g2)
        g2.dispose()
    }
}
