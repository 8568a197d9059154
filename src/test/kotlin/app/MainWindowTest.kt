/*
 * Drives the main window on a sample cache through its menus and checks what the user would see.
 * That covers the title and menu list, the settings file, which menus are enabled and the toast
 * window. It also covers the theme and logging switches, editor tabs and their drag reordering,
 * and the Support and Version Control messages. Each test builds a MenuSelection on the event
 * thread through start, which sets the cache location first. The AfterEach disposes every frame so
 * no window carries into the next test. Dialog answers are queued with Ui.answer before the click
 * that opens the dialog, and shown texts are read back from Ui.messages.
 */
package app

import app.ui.FadePanel
import app.ui.SettingsPanel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.Click
import support.Ui
import support.Ui.edt
import java.awt.Color
import java.awt.event.MouseEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.Properties
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JWindow
import javax.swing.UIManager
import javax.swing.border.MatteBorder

class MainWindowTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own sample cache folder.
     */
    private val folder = Ui.sampleCache()
    /**
     * This is the folder holding Main's compiled classes, where the test expects the program to
     * write its settings.
     */
    private val settingsFile = File(File(Main::class.java.protectionDomain.codeSource.location.toURI()).parentFile, "settings.properties")

    private fun start(location: String = folder.path + "/"): MenuSelection {
        Main.settings.cacheLocation = location
        // The empty edt call makes the caller wait for the event thread to run once more before it
        // asserts.
        return edt { MenuSelection() }.also { edt {} }
    }

    @AfterEach
    fun close() = edt { JFrame.getFrames().forEach { it.dispose() } }

    private fun menu(frame: MenuSelection, text: String) =
        (0 until frame.jMenuBar.menuCount).mapNotNull { frame.jMenuBar.getMenu(it) }.first { it.text == text }

    /**
     * Walks a menu depth-first: the item itself, then every item of each submenu. This is how
     * nested entries such as "Last cache" are found by text.
     */
    private fun items(item: JMenuItem): List<JMenuItem> =
        listOf(item) + if (item is JMenu) (0 until item.itemCount).mapNotNull { item.getItem(it) }.flatMap { items(it) } else emptyList()

    private fun item(frame: MenuSelection, text: String): JMenuItem =
        (0 until frame.jMenuBar.menuCount).mapNotNull { frame.jMenuBar.getMenu(it) }.flatMap { items(it) }.first { it.text == text }

    private fun click(component: JComponent, id: Int, x: Int, y: Int) =
        component.dispatchEvent(MouseEvent(component, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1))

    @Test
    fun `start opens the titled window, writes settings and loads the saved cache with a toast`() {
        Main.settings.resizable = false
        val frame = start()
        assertFalse(frame.isResizable)
        // The title carries the location exactly as set, trailing slash included.
        assertEquals("rs2editor [${folder.path}/]", frame.title)
        assertEquals(listOf("File", "Run", "Utility", "Support", "Version Control", "About"),
            (0 until frame.jMenuBar.menuCount).mapNotNull { frame.jMenuBar.getMenu(it)?.text })
        assertTrue(settingsFile.exists())
        assertTrue(menu(frame, "Run").isEnabled && menu(frame, "Utility").isEnabled && item(frame, "Last cache").isEnabled)
        assertTrue(edt { JFrame.getWindows().any { it is JWindow && it.isShowing } })
    }

    @Test
    fun `load cache enables the menus, and last cache tells when the saved folder is gone`() {
        val frame = start("")
        assertFalse(menu(frame, "Run").isEnabled)
        // Queued for the folder chooser that Load cache opens.
        Ui.answer(folder)
        edt { item(frame, "Load cache").doClick() }
        assertTrue(menu(frame, "Run").isEnabled && menu(frame, "Utility").isEnabled)
        assertEquals(folder.path + "/", Main.settings.cacheLocation)
        // A folder that does not exist makes Last cache show a message instead of loading.
        Main.settings.cacheLocation = File(folder, "gone").path
        edt { item(frame, "Last cache").doClick() }
        assertTrue(Ui.messages.contains("No previous cache found!"))
    }

    @Test
    fun `settings shows the saved values and save stores them and applies resizable`() {
        val frame = start()
        edt { item(frame, "Settings").doClick() }
        val panel = Ui.findAll(frame, SettingsPanel::class.java).single()
        assertTrue(panel.isVisible)
        val resizable = Ui.findAll(panel, JCheckBox::class.java).first { it.text.startsWith("Resizable") }
        // Flipping the box away from the saved value means Save must change the stored property,
        // whichever way it started.
        edt { resizable.isSelected = !Main.settings.resizable; Ui.button(panel, "Save").doClick() }
        val saved = Properties().apply { settingsFile.inputStream().use { load(it) } }
        assertEquals(resizable.isSelected.toString(), saved.getProperty("resizable"))
        assertEquals(resizable.isSelected, frame.isResizable)
        edt { item(frame, "Settings").doClick() }
        // A second Settings click hides the same panel, so the item toggles it.
        assertFalse(panel.isVisible)
    }

    @Test
    fun `the theme follows originalTheme and logging follows enableLogging`() {
        Main.settings.originalTheme = false
        Main.applyTheme()
        // originalTheme false selects Nimbus, and true selects Metal.
        assertEquals("Nimbus", UIManager.getLookAndFeel().name)
        Main.settings.originalTheme = true
        Main.applyTheme()
        assertEquals("Metal", UIManager.getLookAndFeel().name)
        val out = ByteArrayOutputStream()
        val old = System.out
        // System.out is swapped only around the log calls and restored before the assertion. Only
        // the line logged while enableLogging was true may appear.
        System.setOut(PrintStream(out, true))
        Main.settings.enableLogging = false
        Main.log("Test", "hidden")
        Main.settings.enableLogging = true
        Main.log("Test", "shown")
        Main.settings.enableLogging = false
        System.setOut(old)
        assertEquals("[Test] shown", out.toString().trim())
    }

    @Test
    fun `one tab per editor, switch selects it, tabs reorder by dragging and close`() {
        val frame = start()
        val tabs = frame.tabbedPane
        edt { item(frame, "Enum").doClick(); item(frame, "Struct").doClick(); tabs.selectedIndex = 1 }
        // With Struct selected, reopening Enum asks first. Answering Switch selects the existing
        // Enum tab instead of adding a third.
        Ui.answer(Click("Switch"))
        edt { item(frame, "Enum").doClick() }
        assertEquals(listOf(2, 0), listOf(tabs.tabCount, tabs.selectedIndex))
        assertTrue(tabs.selectedComponent is FadePanel)
        // Ticks the box and then cancels on the first reopen. After both reopens, Enum's tab at
        // index 0 is the selected one.
        Ui.answer(Click("Don't show this message again"), Click("Cancel"))
        edt { tabs.selectedIndex = 1; item(frame, "Enum").doClick() }
        edt { tabs.selectedIndex = 1; item(frame, "Enum").doClick() }
        assertEquals(0, tabs.selectedIndex)

        val from = tabs.getBoundsAt(0)
        val to = tabs.getBoundsAt(1)
        edt {
            // Pressing on tab 0 and dragging onto tab 1 marks the drop target with a white border
            // 6 pixels wide on its right, checked before release.
            click(tabs, MouseEvent.MOUSE_PRESSED, from.centerX.toInt(), from.centerY.toInt())
            click(tabs, MouseEvent.MOUSE_DRAGGED, to.centerX.toInt(), to.centerY.toInt())
            val marker = (tabs.getTabComponentAt(1) as JComponent).border as MatteBorder
            assertEquals(listOf(Color.WHITE, 6), listOf(marker.matteColor, marker.borderInsets.right))
            click(tabs, MouseEvent.MOUSE_RELEASED, to.centerX.toInt(), to.centerY.toInt())
        }
        // The release moves Enum after Struct.
        assertEquals(listOf("Struct", "Enum"), listOf(tabs.getTitleAt(0), tabs.getTitleAt(1)))
        // The close button inside a tab's component removes that tab.
        edt { Ui.button(tabs.getTabComponentAt(0), "✖︎").doClick() }
        assertEquals(listOf("Enum"), (0 until tabs.tabCount).map { tabs.getTitleAt(it) })
    }

    @Test
    fun `support and version control answer a click, and about has its text`() {
        val frame = start()
        for (name in listOf("Support", "Version Control")) {
            val menu = menu(frame, name)
            // These are top-level menus, so a click event is sent to the menu itself instead of
            // calling doClick.
            edt { click(menu, MouseEvent.MOUSE_CLICKED, 2, 2) }
        }
        assertTrue(Ui.messages.any { it.startsWith("For help") })
        assertTrue(Ui.messages.any { it.startsWith("rs2editor version") })
        // The About text comes from the classpath resource.
        assertTrue(MenuSelection::class.java.getResource("/about.txt")!!.readText().startsWith("rs2editor"))
    }
}
