/*
 * Swing helpers for the editor windows: adding a labelled text field to a GridBag form, showing
 * grey hint text inside an empty field, and binding Escape to close a frame. Each call changes the
 * passed components in place.
 */
package core.utils

import java.awt.BorderLayout
import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

object SwingUtils {
    /** A label and a text field on [row] of a GridBag panel; the field is kept in [fields] under [key]. */
    fun addField(panel: JPanel, c: GridBagConstraints, label: String, key: String, row: Int, fields: MutableMap<String, JTextField>) {
        // The shared constraints are changed and left at column 1 with weight 1.0, so a caller
        // reusing c for other components gets those values.
        c.gridy = row
        c.gridwidth = 1
        c.gridx = 0
        c.weightx = 0.0
        panel.add(JLabel(label), c)
        c.gridx = 1
        c.weightx = 1.0
        val field = JTextField()
        // A repeated key replaces the map entry, but the earlier field stays on the panel.
        fields[key] = field
        panel.add(field, c)
    }

    /** Grey hint text shown inside [field] while it is empty. */
    fun setTextPrompt(field: JTextField, text: String) {
        val prompt = JLabel(text).apply { foreground = Color.GRAY }
        field.layout = BorderLayout()
        field.add(prompt, BorderLayout.CENTER)
        field.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = update()
            override fun removeUpdate(e: DocumentEvent) = update()
            override fun changedUpdate(e: DocumentEvent) = update()
            fun update() { prompt.isVisible = field.text.isEmpty() }
        })
    }

    /** Escape disposes [frame]. */
    fun addEscapeKeyClose(frame: JFrame) {
        val root = frame.rootPane
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the frame has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close")
        root.actionMap.put("close", object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) = frame.dispose()
        })
    }
}
