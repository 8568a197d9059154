/*
 * Loads the settings once, when the object is first used, sets the look and feel, and then opens
 * the menu window on the Swing event thread.
 */
package app

import app.settings.EditorSettings
import javax.swing.SwingUtilities
import javax.swing.UIManager

object Main {
    val settings = EditorSettings().apply { load() }

    fun getCacheLocation(): String = settings.cacheLocation

    fun log(tag: String, message: String) {
        if (settings.enableLogging) println("[$tag] $message")
    }

    /** The original theme is Swing's own cross-platform look; otherwise Nimbus. */
    fun applyTheme() {
        UIManager.setLookAndFeel(
            if (settings.originalTheme) UIManager.getCrossPlatformLookAndFeelClassName()
            else "javax.swing.plaf.nimbus.NimbusLookAndFeel"
        )
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Runs before any window is built, so every component is created under the chosen look.
        applyTheme()
        SwingUtilities.invokeLater { MenuSelection() }
    }
}
