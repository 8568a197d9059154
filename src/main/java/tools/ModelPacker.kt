/*
 * Packs a chosen file into index 7 as archive <id>, file 0. The id field starts at the next free
 * model id. packClicked checks the id and the file, then pack writes through a library opened just
 * for that write. After a successful pack, the field moves to the next free id, read from another
 * fresh library. No library stays open between actions, so each step reads the cache as it is on
 * disk.
 */
package tools

import app.settings.WindowManager
import app.theme.HoverButton
import com.displee.cache.CacheLibrary
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridLayout
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField

/** Packs a model file into index 7: one archive per model, holding the bytes as file 0. */
class ModelPacker(private val cachePath: String) : JFrame("Add model") {
    private val fileField = JTextField(24)
    /**
     * Opening the cache can throw, for example on a bad path. When it does, the field starts at 0
     * and the window is still built.
     */
    private val idField = JTextField(runCatching { nextModelId(cachePath) }.getOrDefault(0).toString(), 8)

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        layout = GridLayout(3, 1)
        add(row(JLabel("Model file:"), fileField, HoverButton("Browse").apply { addActionListener { browse() } }))
        add(row(JLabel("Model ID:"), idField))
        add(row(HoverButton("Pack").apply { addActionListener { packClicked() } }))
        WindowManager.register(this)
        setLocationRelativeTo(null)
    }

    /** Writes [file]'s bytes as model [id]; a fresh library is opened so other windows' writes are seen. */
    private fun pack(file: File, id: Int) {
        val bytes = file.readBytes()
        val library = CacheLibrary(cachePath)
        try {
            library.put(MODEL_INDEX, id, 0, bytes)
            // update() writes what was put. Closing in finally releases the files even if the
            // write fails.
            library.update()
        } finally {
            library.close()
        }
    }

    private fun browse() {
        val chooser = JFileChooser().apply { dialogTitle = "Choose a model file" }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) fileField.text = chooser.selectedFile.path
    }

    private fun packClicked() {
        val id = idField.text.trim().toIntOrNull()?.takeIf { it >= 0 }
            ?: return error("Invalid ID entered!")
        val file = File(fileField.text.trim())
        // isFile is false for an empty path, a folder or a missing file, so all three get this
        // message.
        if (!file.isFile) return error("Choose a model file first.")
        try {
            pack(file, id)
            JOptionPane.showMessageDialog(this, "Model packed as ID $id")
            // The next id is read again after packing. For example, after packing 120 into an
            // index whose highest id was 119, the field shows 121.
            idField.text = nextModelId(cachePath).toString()
        } catch (ex: Exception) {
            error("Packing failed: ${ex.message}")
        }
    }

    private fun row(vararg items: Component) = JPanel(FlowLayout(FlowLayout.LEFT)).apply { items.forEach { add(it) } }

    private fun error(message: String) =
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE)

    companion object {
        // ModelExporter reads through this constant, so both windows use the same index.
        const val MODEL_INDEX = 7

        /** The id after the highest model in index 7, or 0 when the index is empty or missing. */
        private fun nextModelId(cachePath: String): Int {
            val library = CacheLibrary(cachePath)
            try {
                // A missing index counts as empty, so the first model packed gets id 0.
                return if (library.exists(MODEL_INDEX)) library.index(MODEL_INDEX).nextId() else 0
            } finally {
                library.close()
            }
        }
    }
}
