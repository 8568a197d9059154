package support

import app.EditorModule
import app.Main
import core.cache.CacheDelegate
import core.cache.configureCacheDelegate
import core.cache.getCache
import core.utils.CacheUtils
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import writeSampleCache

/** A button of a custom dialog to press. */
data class Click(val text: String)

/** Text for the text fields of an option pane, in order, before it is confirmed. */
data class Fill(val values: List<String>)

/**
 * Drives the program's dialogs as a user would: queued answers go, in order, to the dialogs that
 * open (a File, or an Array of them, to a file chooser, a String to an input dialog, an Int to a confirm dialog, a Click
 * to a custom dialog). A message or confirm dialog with no answer queued for it is confirmed.
 */
object Ui {
    val messages = CopyOnWriteArrayList<String>()
    private val answers = ConcurrentLinkedQueue<Any>()
    private val tempDirs = CopyOnWriteArrayList<File>()

    init {
        // At the end of the run, the program's settings file is put back as it was (read here,
        // before any test starts the program) and the temp folders are removed.
        val settings = File(File(Main::class.java.protectionDomain.codeSource.location.toURI()).parentFile, "settings.properties")
        val before = settings.takeIf { it.exists() }?.readBytes()
        Runtime.getRuntime().addShutdownHook(thread(start = false) {
            tempDirs.forEach { it.deleteRecursively() }
            if (before == null) settings.delete() else settings.writeBytes(before)
        })
        thread(isDaemon = true) {
            while (true) {
                Thread.sleep(30)
                SwingUtilities.invokeLater(::poll)
            }
        }
    }

    fun answer(vararg values: Any) = values.forEach { answers.add(it) }

    fun <T> edt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun tempDir(): File = Files.createTempDirectory("rs2editor").toFile().also { tempDirs += it }

    /** A folder holding the sample cache. */
    fun sampleCache(folder: File = tempDir()): File = folder.also { writeSampleCache(it.path + "/").close() }

    /** Opens [module]'s tab panel on the cache in [folder], as the main window does. */
    fun openModule(module: EditorModule, folder: File): JPanel = edt {
        configureCacheDelegate(folder.path + "/", "data/keys.json")
        val cache = getCache() as CacheDelegate
        CacheUtils.library = cache.library
        module.createPanel(cache)
    }.also { edt {} }

    fun <T : Component> findAll(root: Component, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(root)) found += type.cast(root)
        if (root is Container) root.components.forEach { found += findAll(it, type) }
        if (root is Window) root.ownedWindows.forEach { found += findAll(it, type) }
        return found
    }

    fun button(root: Component, text: String, nth: Int = 0): AbstractButton =
        findAll(root, AbstractButton::class.java).filter { it.text == text }[nth]

    fun <T : Window> window(type: Class<T>): T = Window.getWindows().filter { it.isShowing }.filterIsInstance(type).last()

    private fun poll() {
        val dialog = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing } ?: return
        val next = answers.peek()
        findAll(dialog, JFileChooser::class.java).firstOrNull()?.let { chooser ->
            if (next is File || next is Array<*>) {
                answers.poll()
                chooser.selectedFiles = if (next is File) arrayOf(next) else next as Array<File>
                chooser.selectedFile = chooser.selectedFiles.first()
                chooser.approveSelection()
            }
            return
        }
        val pane = findAll(dialog, JOptionPane::class.java).firstOrNull()
        if (pane != null) {
            messages += pane.message.toString()
            if (next is Fill) {
                answers.poll()
                findAll(pane, JTextField::class.java).zip(next.values).forEach { (field, text) -> field.text = text }
            }
            when {
                pane.wantsInput && next is String -> { answers.poll(); pane.inputValue = next; pane.value = JOptionPane.OK_OPTION }
                next is Int -> { answers.poll(); pane.value = next }
                else -> pane.value = JOptionPane.OK_OPTION
            }
        } else if (next is Click) {
            val button = findAll(dialog, AbstractButton::class.java).firstOrNull { it.text == next.text } ?: return
            answers.poll()
            button.doClick()
        }
    }
}
