/*
 * Paints a flat button. Each repaint fills the whole bounds with a background chosen from the
 * button model's state, then sets the text colour and lets Swing draw the text and border over it.
 * Most setters only store a colour, so it shows at the next repaint, which the model triggers on
 * hover or press.
 */
package app.theme

import java.awt.Color
import java.awt.Graphics
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.plaf.basic.BasicBorders

/**
 * A flat button whose colours follow the mouse: normal, hovered, pressed and disabled.
 */
class HoverButton(text: String) : JButton(text) {
    private var normalForeground = Color(220, 220, 220)
    private var hoverForeground = Color.WHITE
    private var pressedForeground = Color(200, 200, 200)
    private var normalBackground = Color(60, 63, 70)
    private var hoverBackground = Color(75, 80, 90)
    private var pressedBackground = Color(45, 48, 55)
    private var disabledBackground = Color(45, 48, 55)

    init {
        margin = Insets(4, 10, 4, 10)
        isFocusPainted = false
        // Content-area painting is off so that Swing does not paint its own background over the
        // fill made in paintComponent.
        isContentAreaFilled = false
        isOpaque = false
        setBorderColor(Color(70, 76, 85))
        foreground = normalForeground
    }

    fun setNormalForeground(color: Color) { normalForeground = color; foreground = color }
    fun setHoverForeground(color: Color) { hoverForeground = color }
    fun setPressedForeground(color: Color) { pressedForeground = color }
    fun setNormalBackground(color: Color) { normalBackground = color; repaint() }
    fun setHoverBackground(color: Color) { hoverBackground = color }
    fun setPressedBackground(color: Color) { pressedBackground = color }
    fun setDisabledBackground(color: Color) { disabledBackground = color }

    /** A line of [color] around the button's margin. */
    fun setBorderColor(color: Color) {
        border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(color), BasicBorders.MarginBorder())
    }

    override fun paintComponent(g: Graphics) {
        val state = model
        // Disabled wins over pressed, and pressed wins over rollover; a pressed disabled button
        // shows the disabled background.
        g.color = when {
            !isEnabled -> disabledBackground
            state.isPressed -> pressedBackground
            state.isRollover -> hoverBackground
            else -> normalBackground
        }
        g.fillRect(0, 0, width, height)
        // The foreground has no disabled case, so it follows pressed, rollover or normal even when
        // the button is disabled.
        foreground = when {
            state.isPressed -> pressedForeground
            state.isRollover -> hoverForeground
            else -> normalForeground
        }
        super.paintComponent(g)
    }
}
