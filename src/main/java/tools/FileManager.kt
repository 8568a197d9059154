package tools

import app.settings.WindowManager
import app.theme.HoverButton
import com.displee.cache.CacheLibrary
import core.utils.CacheUtils
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/**
 * Browses the cache as Index > Archive > File and exports or imports single files as raw bytes.
 * Built off the event thread; it keeps its own library open until the window is closed. The open
 * editors write through another library, so each side reads the other's writes before it uses
 * the cache: this one reloads before an export or import, and the editors' after an import.
 */
class FileManager(private val cachePath: String) : JFrame("File manager") {
    /** A tree entry; archive and file are -1 on the levels above them. */
    private data class Node(val index: Int, val archive: Int = -1, val file: Int = -1, val label: String) {
        override fun toString() = label
    }

    private val library = CacheLibrary(cachePath)
    private val root = DefaultMutableTreeNode("Cache")
    private val model = DefaultTreeModel(root)
    private val tree = JTree(model)

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        for (index in library.indices()) {
            val indexNode = DefaultMutableTreeNode(Node(index.id, label = "Index ${index.id}"))
            for (archiveId in index.archiveIds()) {
                val archive = runCatching { index.archive(archiveId) }.getOrNull() // unreadable: shown empty
                val archiveNode = DefaultMutableTreeNode(Node(index.id, archiveId, label = "Archive $archiveId"))
                archive?.files()?.forEach {
                    archiveNode.add(DefaultMutableTreeNode(fileNode(index.id, archiveId, it.id, it.data?.size ?: 0)))
                }
                // Reading an archive flags it for writing; unflagged, update() writes only what was
                // put. Its data is dropped and read again when needed (still flagged, the archive
                // would be written back with empty files).
                archive?.restore()
                archive?.unFlag()
                indexNode.add(archiveNode)
            }
            root.add(indexNode)
        }
        tree.expandRow(0)
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
        buttons.add(HoverButton("Export").apply { addActionListener { exportClicked() } })
        buttons.add(HoverButton("Import").apply { addActionListener { importClicked() } })
        layout = BorderLayout()
        add(JScrollPane(tree), BorderLayout.CENTER)
        add(buttons, BorderLayout.SOUTH)
        setSize(500, 600)
        WindowManager.register(this)
        setLocationRelativeTo(null)
        addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = library.close()
        })
    }

    /** Writes the stored bytes of the file to [target]; false when the cache has no such file. */
    private fun exportFile(index: Int, archive: Int, file: Int, target: File): Boolean {
        library.reload()
        val data = library.data(index, archive, file) ?: return false
        target.writeBytes(data)
        return true
    }

    /** Stores [source]'s bytes as the file, saves the cache and shows the file in the tree. */
    private fun importFile(index: Int, archive: Int, file: Int, source: File) {
        val bytes = source.readBytes()
        library.reload()
        library.put(index, archive, file, bytes) // the archive's other files are kept
        library.update()
        runCatching { CacheUtils.library.reload() } // none set while no editor has opened
        val size = bytes.size
        val indexNode = child(root, Node(index, label = "Index $index"))
        val archiveNode = child(indexNode, Node(index, archive, label = "Archive $archive"))
        val fileNode = child(archiveNode, fileNode(index, archive, file, size))
        tree.selectionPath = TreePath(fileNode.path)
        tree.scrollPathToVisible(tree.selectionPath)
    }

    private fun fileNode(index: Int, archive: Int, file: Int, size: Int) =
        Node(index, archive, file, "File $file ($size bytes)")

    /** The child of [parent] with [node]'s ids, relabelled, or a new child inserted in id order. */
    private fun child(parent: DefaultMutableTreeNode, node: Node): DefaultMutableTreeNode {
        val children = parent.children().toList().map { it as DefaultMutableTreeNode }
        val existing = children.firstOrNull { (it.userObject as Node).copy(label = node.label) == node }
        if (existing != null) {
            existing.userObject = node
            model.nodeChanged(existing)
            return existing
        }
        val created = DefaultMutableTreeNode(node)
        val at = children.count { compareValuesBy(it.userObject as Node, node, Node::index, Node::archive, Node::file) < 0 }
        model.insertNodeInto(created, parent, at)
        return created
    }

    private fun selected() = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject as? Node

    private fun exportClicked() {
        val node = selected()?.takeIf { it.file >= 0 } ?: return error("Select a file to export.")
        val chooser = JFileChooser().apply { selectedFile = File("${node.index}_${node.archive}_${node.file}.dat") }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        try {
            if (!exportFile(node.index, node.archive, node.file, chooser.selectedFile)) error("File not found in the cache.")
        } catch (ex: Exception) {
            error("Export failed: ${ex.message}")
        }
    }

    private fun importClicked() {
        val node = selected()?.takeIf { it.archive >= 0 } ?: return error("Select an archive or a file to import into.")
        val chooser = JFileChooser()
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        try {
            val fileId = if (node.file >= 0) node.file else {
                val next = library.index(node.index).archive(node.archive)?.nextId() ?: 0
                val input = JOptionPane.showInputDialog(this, "File ID:", next) ?: return
                input.trim().toIntOrNull()?.takeIf { it >= 0 } ?: return error("Invalid ID entered!")
            }
            importFile(node.index, node.archive, fileId, chooser.selectedFile)
        } catch (ex: Exception) {
            error("Import failed: ${ex.message}")
        }
    }

    private fun error(message: String) =
        JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE)
}
