/*
 * Shows a message in an undecorated window, centred horizontally and 40 pixels above the owner's
 * bottom edge. Any kind other than ERROR gets the info colour, and a one-shot timer disposes the
 * window after 3.5 seconds.
 */
package app.ui

import java.awt.Color
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JWindow
import javax.swing.Timer

/**
 * A short message at the bottom of a window that closes itself after a few seconds.
 */
object ToastNotification {
    const val INFO = 0
    const val ERROR = 1

    fun show(kind: Int, message: String, owner: Window) {
        val label = JLabel(message).apply {
            isOpaque = true
            background = if (kind == ERROR) Color(140, 40, 40) else Color(50, 54, 62)
            foreground = Color(230, 230, 230)
            border = BorderFactory.createEmptyBorder(10, 16, 10, 16)
        }
        val toast = JWindow(owner).apply {
            contentPane.add(label)
            pack()
            // Uses the packed size, so pack must come first; an 800-wide owner at x 100 and a
            // 200-wide toast give x = 100 + 300 = 400.
            setLocation(owner.x + (owner.width - width) / 2, owner.y + owner.height - height - 40)
            isVisible = true
        }
        Timer(3500) { toast.dispose() }.apply { isRepeats = false }.start()
    }
}
