/*
 * Edits the stored settings in a form. The fields are filled from the settings on creation and by
 * refreshFields, and Save writes them back, stores them and passes the resizable flag to the open
 * windows. All rows share one set of constraints in a single column.
 */
package app.ui

import app.settings.EditorSettings
import app.settings.WindowManager
import app.theme.HoverButton
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * The five editor settings; Save stores them and applies Resizable to the open windows. The theme
 * applies at the next start.
 */
class SettingsPanel(private val settings: EditorSettings) : JPanel(GridBagLayout()) {
    private val cacheLocation = JTextField(24)
    private val spritePath = JTextField(24)
    private val originalTheme = JCheckBox("Original theme (applies at the next start)")
    private val enableLogging = JCheckBox("Enable logging")
    private val resizable = JCheckBox("Resizable windows")

    init {
        border = BorderFactory.createTitledBorder("Settings")
        val c = GridBagConstraints().apply {
            insets = Insets(4, 6, 4, 6)
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.NORTH
            gridx = 0
            weightx = 1.0
        }
        // With gridx fixed at 0 and gridy left relative, each component goes on its own row, in
        // list order.
        listOf(JLabel("Cache location"), cacheLocation, JLabel("Sprite path"), spritePath, originalTheme, enableLogging, resizable,
            HoverButton("Save").apply { addActionListener { save() } }
        ).forEach { add(it, c) }
        c.weighty = 1.0
        // An empty filler takes all the vertical weight, which pushes the rows to the top.
        add(JPanel().apply { isOpaque = false }, c)
        refreshFields()
    }

    fun refreshFields() {
        cacheLocation.text = settings.cacheLocation
        spritePath.text = settings.spritePath
        originalTheme.isSelected = settings.originalTheme
        enableLogging.isSelected = settings.enableLogging
        resizable.isSelected = settings.resizable
    }

    fun save() {
        settings.update(cacheLocation.text.trim(), spritePath.text.trim(), originalTheme.isSelected, enableLogging.isSelected, resizable.isSelected)
        settings.save()
        // Only the resizable flag is applied now; the theme flag waits for the next start, because
        // applyTheme runs only in main.
        WindowManager.updateResizable(settings.resizable)
    }
}
