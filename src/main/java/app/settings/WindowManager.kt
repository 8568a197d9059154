/*
 * Tracks registered frames so the resizable setting can be applied to all of them at once.
 * register sizes a new frame and sets its flag from Main.settings, and updateResizable reapplies a
 * flag to every registered frame.
 */
package app.settings

import app.Main
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

object WindowManager {
    private val windows = mutableListOf<JFrame>()

    fun register(window: JFrame) {
        if (window !in windows) {
            windows += window
            val size = window.size
            window.isResizable = false
            // A 0x0 size means the frame was never sized, so it is packed to its preferred size.
            if (size.width == 0 && size.height == 0) window.pack() else window.size = size
            window.isResizable = Main.settings.resizable
        }
    }

    fun unregister(window: Window) {
        // Any other Window that was never registered is simply not found and nothing changes.
        windows.remove(window)
    }

    fun updateResizable(resizable: Boolean) {
        windows.forEach { window ->
            val size = window.size
            window.isResizable = resizable
            // Restores the size read before the flag change, so each frame keeps its dimensions.
            window.size = size
        }
    }

    fun closeSettingsPanel(panel: JPanel) {
        val window = SwingUtilities.getWindowAncestor(panel) ?: return
        when (window) {
            is JDialog -> window.dispose()
            else -> panel.parent?.let {
                it.remove(panel)
                it.revalidate()
                it.repaint()
            }
        }
    }
}
