/*
 * Exports one model from the cache. The id in the field is checked first. The model's bytes are
 * then read through a library that is opened and closed for that single read, and finally saved to
 * a file the user picks. The frame keeps no library open, so nothing is left to close when it is
 * disposed. It reads the index through ModelPacker's constant, so both windows use the same index.
 */
package tools

import app.settings.WindowManager
import app.theme.HoverButton
import com.displee.cache.CacheLibrary
import java.awt.FlowLayout
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTextField

/** Writes one model of index 7 (archive <id>, file 0) to a file, byte for byte. */
class ModelExporter(private val cachePath: String) : JFrame("Dump model") {
    private val idField = JTextField(8)

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        layout = FlowLayout(FlowLayout.LEFT)
        add(JLabel("Model ID:"))
        add(idField)
        add(HoverButton("Export").apply { addActionListener { exportClicked() } })
        WindowManager.register(this)
        setLocationRelativeTo(null)
    }

    private fun exportClicked() {
        // Blank text, non-numbers, values beyond Int range and negative ids all end here with the
        // error dialog.
        val id = idField.text.trim().toIntOrNull()?.takeIf { it >= 0 }
            ?: return error("Invalid ID entered!")
        try {
            // The cache is read before the save dialog, so a missing model is reported without
            // asking for a destination. A failure opening the cache falls to the catch below.
            val data = readModel(id) ?: return error("Model $id not found")
            val chooser = JFileChooser().apply { selectedFile = File("model_$id.dat") }
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
            chooser.selectedFile.writeBytes(data)
            JOptionPane.showMessageDialog(this, "Model $id exported")
        } catch (ex: Exception) {
            error("Export failed: ${ex.message}")
        }
    }

    private fun error(message: String) =
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE)

    /** The stored bytes of model [id], or null. A fresh library sees models packed meanwhile. */
    private fun readModel(id: Int): ByteArray? {
        val library = CacheLibrary(cachePath)
        try {
            // A missing index gives null instead of an error, so the caller shows "not found".
            return if (library.exists(ModelPacker.MODEL_INDEX)) library.data(ModelPacker.MODEL_INDEX, id, 0) else null
        } finally {
            // This runs in finally so the cache files are released even when the read throws.
            library.close()
        }
    }
}
