/*
 * Builds the main editor window: a menu bar for loading a cache, launching editors and running
 * utilities, above a tab area that shares a split pane with a settings panel that stays hidden
 * until toggled. Cache state lives in cachePath; a successful load through either File item calls
 * updateMenus, which unlocks the Run and Utility menus. Opening an editor looks up a registered
 * module by its menu label, configures the cache delegate for cachePath, and wraps the module's
 * panel in a closable tab that is tracked in editorTabs, so a second request for the same editor
 * switches to the tab already open. The utilities zip the cache folder into timestamped backups,
 * restore the newest backup, open the file manager, or rebuild the cache, with the slow work
 * running on background threads behind modal wait dialogs.
 */
package app

import app.settings.WindowManager
import app.theme.HoverButton
import app.ui.FadePanel
import app.ui.SettingsPanel
import app.ui.ToastNotification
import com.displee.cache.CacheLibrary
import core.cache.CacheDelegate
import core.cache.configureCacheDelegate
import core.cache.getCache
import core.utils.CacheUtils
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Frame
import java.awt.Insets
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.border.EmptyBorder
import kotlin.concurrent.thread
import modules.EnumEditorModule
import modules.IdentityKitEditorModule
import modules.ItemEditorModule
import modules.NpcEditorModule
import modules.ObjectEditorModule
import modules.SpriteEditorModule
import modules.StructEditorModule
import tools.FileManager

/**
 * The title reads the stored cache location once, when the window is constructed; later loads only
 * change cachePath and the settings, not the title.
 */
class MenuSelection : JFrame("rs2editor [${Main.settings.cacheLocation}]") {
    companion object {
        /**
         * Set in init to the most recently constructed window, and null until one exists.
         */
        var instance: MenuSelection? = null
    }
    private val settingsPanel = SettingsPanel(Main.settings)
    /**
     * An empty value counts as no cache in openEditorTab, rebuildCache, openFileManager and
     * backupCache. loadCache stores the chosen path with a trailing slash, while loadLastCache
     * copies the stored location unchanged.
     */
    private var cachePath: String = Main.getCacheLocation()

    internal val tabbedPane = JTabbedPane()
    /**
     * Maps a menu label such as "Npc" or "Identity Kit" to the editor's own panel, not to its
     * FadePanel wrapper. The close button removes the entry, so reopening that editor builds a
     * fresh panel.
     */
    private val editorTabs = mutableMapOf<String, JPanel>()
    /**
     * Keyed by each module's name, but openEditorTab looks modules up by menu label, so a module
     * can only be opened if its name equals one of the labels in createMenuBar.
     */
    private val registeredEditors = mutableMapOf<String, EditorModule>()

    /**
     * Read once from the classpath; a missing resource or a failed read leaves the window without
     * an image rather than stopping construction.
     */
    internal val backgroundImage: BufferedImage? = try {
        val imgStream = javaClass.getResourceAsStream("/assets/background/background.png")
        if (imgStream != null) ImageIO.read(imgStream) else null
    } catch (_: Exception) {
        null
    }

    private lateinit var splitPane: JSplitPane
    /**
     * Stays true until the user ticks "Don't show this message again" and presses either button.
     * It is held only in this instance, so the question comes back in a new window.
     */
    private var showAlreadyOpenDialog = true
    private lateinit var editorsMenu: JMenu
    private lateinit var utilityMenu: JMenu
    /**
     * Starts disabled and is enabled by updateMenus after the first successful load.
     */
    private lateinit var last_cache: JMenuItem


    /**
     * The frame is built and shown before the last-session cache is checked. That check is queued
     * with invokeLater, so the window appears first and the toast has a visible parent.
     */
    init {
        instance = this
        this.defaultCloseOperation = EXIT_ON_CLOSE
        this.layout = BorderLayout()

        val backgroundPanel = BackgroundPanel(this, BorderLayout())

        // A resize weight of 1.0 gives all extra width to the tab side, so the settings side keeps
        // its width when the window is resized. A zero-size, disabled divider cannot be dragged,
        // so only the Settings menu item moves it.
        splitPane = SettingsSplitPane(this, tabbedPane, settingsPanel)
        splitPane.resizeWeight = 1.0
        splitPane.isOpaque = false
        tabbedPane.isOpaque = false
        // The settings panel starts hidden; the Settings item toggles this flag and moves the
        // divider to match.
        settingsPanel.isVisible = false
        splitPane.setDividerSize(0)
        splitPane.setEnabled(false)

        backgroundPanel.add(splitPane, BorderLayout.CENTER)
        contentPane = backgroundPanel

        jMenuBar = createMenuBar()
        // pack sizes the frame to 1024x768 from the preferred size, and a null relative component
        // centres the frame on the screen.
        preferredSize = Dimension(1024, 768)
        pack()
        setLocationRelativeTo(null)
        isVisible = true

        WindowManager.register(this)

        // If the stored location still exists, the menus are enabled, the settings fields are
        // refreshed and a toast names the path. Tab reordering is enabled whether or not a cache
        // was found.
        SwingUtilities.invokeLater {
            if (loadLastCache()) {
                updateMenus()
                settingsPanel.refreshFields()
                ToastNotification.show(
                    0,
                    "Loaded cache from your last session: $cachePath",
                    this
                )
            }
            enableTabReordering(tabbedPane)

        }
        registerEditors()
    }

    /**
     * Each module is stored under its own name property; a second module with the same name would
     * replace the first.
     */
    private fun registerEditors() {
        val modules = listOf(
            NpcEditorModule(),
            ItemEditorModule(),
            ObjectEditorModule(),
            SpriteEditorModule(),
            EnumEditorModule(),
            StructEditorModule(),
            IdentityKitEditorModule()
        )
        modules.forEach { registeredEditors[it.name] = it }
    }

    /**
     * The dialog is application-modal, so this call blocks until the dialog closes. Both buttons
     * honour the checkbox, but only Switch runs onSwitch, and it does so after the dialog is
     * disposed.
     */
    private fun showEditorAlreadyOpenDialog(parent: Component, editorName: String, onSwitch: () -> Unit) {
        val dialog = JDialog(
            SwingUtilities.getWindowAncestor(parent),
            "Editor already open",
            Dialog.ModalityType.APPLICATION_MODAL
        )
        val messageLabel = JLabel("<html><b>$editorName Editor</b> is already open.<br>Do you want to switch to the existing tab?</html>")
        val dontShowAgain = JCheckBox("Don't show this message again")

        val yesButton = HoverButton("Switch")

        yesButton.addActionListener {
            if (dontShowAgain.isSelected) { showAlreadyOpenDialog=false }
            dialog.dispose()
            onSwitch()
        }

        val noButton = HoverButton("Cancel")
        noButton.addActionListener {
            if (dontShowAgain.isSelected) { showAlreadyOpenDialog=false }
            dialog.dispose()
        }

        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(noButton)
            add(yesButton)
        }

        val content = JPanel().apply {
            layout = BorderLayout(10, 10)
            border = EmptyBorder(12, 12, 12, 12)
            add(messageLabel, BorderLayout.CENTER)
            add(dontShowAgain, BorderLayout.SOUTH)
        }

        dialog.contentPane = JPanel(BorderLayout()).apply {
            add(content, BorderLayout.CENTER)
            add(buttonPanel, BorderLayout.SOUTH)
        }

        dialog.pack()
        dialog.setLocationRelativeTo(parent)
        dialog.isResizable = false
        dialog.isVisible = true
    }

    /**
     * The tab title is also the editor's menu label. The close button finds the tab again by this
     * title, and openEditorTab keeps titles unique through editorTabs.
     */
    private fun addClosableTab(title: String, panel: JPanel) {
        // The tab holds the panel inside a FadePanel, which is what Switch looks the tab up by.
        val fadePanel = FadePanel(panel)
        tabbedPane.addTab(title, fadePanel)
        val index = tabbedPane.indexOfComponent(fadePanel)
        // A custom tab component replaces the default title rendering with a label and a close
        // button; highlightTab and clearTabHighlights later change the border on this panel.
        val tabPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(JLabel(title), BorderLayout.WEST)
            add(closeButton(title), BorderLayout.EAST)
        }
        tabbedPane.setTabComponentAt(index, tabPanel)
    }

    /**
     * The tab is looked up by title at click time rather than by a stored index, so the button
     * still closes the right tab after moveTab has changed its position.
     */
    private fun closeButton(title: String): JButton {
        return HoverButton("✖︎").apply {
            margin = Insets(0, 3, 0, 3)
            preferredSize = Dimension(20, 20)
            isFocusable = false
            isBorderPainted = false
            isContentAreaFilled = false

            // Custom colors
            setNormalForeground(Color(220, 220, 220))
            setHoverForeground(Color.RED)
            setPressedForeground(Color(200, 0, 0))

            setNormalBackground(Color(60, 63, 70))
            setHoverBackground(Color(55, 58, 65))
            setPressedBackground(Color(50, 53, 60))
            setDisabledBackground(Color(45, 48, 55))

            setBorderColor(Color(70, 76, 85))

            // An index of -1 means the tab is already gone. Otherwise the tab and its editorTabs
            // entry are removed together, so the two never disagree about which editors are open.
            addActionListener {
                val idx = tabbedPane.indexOfTab(title)
                if (idx != -1) {
                    tabbedPane.remove(idx)
                    editorTabs.remove(title)
                }
            }
        }
    }

    /**
     * Run and Utility start disabled and only updateMenus enables them. createMenuBar must run
     * before updateMenus, because it is what assigns editorsMenu, utilityMenu and last_cache.
     */
    private fun createMenuBar(): JMenuBar {
        val menuBar = JMenuBar()
        val menuFont = Font("JetBrains Mono", Font.PLAIN, 12)
        val loadMenu = JMenu("File").apply {
            this.font = menuFont
            mnemonic = KeyEvent.VK_F
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

        val loadCacheItem = JMenuItem("Load cache").apply {
            this.font = menuFont
            addActionListener {
                // loadCache has already saved the chosen path into the settings, so refreshing the
                // fields shows the new location.
                if (loadCache()) {
                    updateMenus()
                    settingsPanel.refreshFields()
                }
            }
        }
        last_cache = JMenuItem("Last cache").apply {
            this.font = menuFont
            isEnabled = false
            addActionListener {
                // Reloads the stored location. If it is empty or missing on disk, nothing changes
                // and an error dialog is shown instead.
                if (loadLastCache()) {
                    updateMenus()
                    settingsPanel.refreshFields()
                } else {
                    JOptionPane.showMessageDialog(null, "No previous cache found!", "Error", JOptionPane.ERROR_MESSAGE)
                }
            }
        }
        val settingsMenuItem = JMenuItem("Settings").apply {
            this.font = menuFont
            addActionListener {
                settingsPanel.refreshFields()

                // Showing the panel places the divider SettingsSplitPane.SETTINGS_WIDTH pixels
                // from the right edge. Hiding it pushes the divider to the full width, so the tabs
                // take the whole pane.
                if (!settingsPanel.isVisible) {
                    settingsPanel.isVisible = true
                    splitPane.dividerLocation = splitPane.width - SettingsSplitPane.SETTINGS_WIDTH
                } else {
                    settingsPanel.isVisible = false
                    splitPane.dividerLocation = splitPane.width
                }

                splitPane.revalidate()
                splitPane.repaint()
            }
        }
        val exitItem = JMenuItem("Exit").apply {
            this.font = menuFont
            // Ends the JVM at once with status 0.
            addActionListener { kotlin.system.exitProcess(0) }
        }

        loadMenu.add(loadCacheItem)
        loadMenu.add(last_cache)
        loadMenu.add(settingsMenuItem)
        loadMenu.add(exitItem)

        editorsMenu = JMenu("Run").apply {
            this.font = menuFont
            mnemonic = KeyEvent.VK_R
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            isEnabled = false
        }

        val definitionsMenu = JMenu("Definition editor").apply {
            this.font = menuFont
            // These labels serve as keys into registeredEditors and editorTabs, and as tab titles.
            listOf("Npc", "Item", "Object", "Sprite").forEach { name ->
                add(JMenuItem(name).apply {
                    this.font = menuFont
                    addActionListener { openEditorTab(name) }
                })
            }
        }

        val configurationsMenu = JMenu("Config editor").apply {
            this.font = menuFont
            listOf("Enum", "Struct", "Identity Kit").forEach { name ->
                add(JMenuItem(name).apply {
                    this.font = menuFont
                    addActionListener { openEditorTab(name) }
                })
            }
        }

        editorsMenu.add(definitionsMenu)
        editorsMenu.add(configurationsMenu)

        utilityMenu = JMenu("Utility").apply {
            this.font = menuFont
            mnemonic = KeyEvent.VK_U
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            isEnabled = false
        }

        // Each label is paired with its action, and each item's listener just invokes the paired
        // lambda.
        listOf(
            "Backup cache" to { backupCache() },
            "Restore backup" to { unpackLastBackup() },
            "File manager" to { openFileManager() },
            "Rebuild cache" to { rebuildCache() }
        ).forEach { (name, action) ->
            utilityMenu.add(JMenuItem(name).apply {
                this.font = menuFont
                addActionListener { action() }
            })
        }

        val supportMenu = JMenu("Support").apply {
            this.font = menuFont
            mnemonic = KeyEvent.VK_S
            isFocusable = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
        // Support, About and Version Control have no items. They react to mouse clicks on the menu
        // itself instead of opening a popup.
        supportMenu.addMouseListener(SupportMenuListener())
        val aboutMenu = JMenu("About").apply {
            this.font = menuFont
            mnemonic = KeyEvent.VK_A
            isFocusable = false
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
        aboutMenu.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                try {
                    // The bundled text is copied to a temporary file and opened with the desktop's
                    // default application. A missing resource shows nothing, and any exception,
                    // such as an unsupported desktop, is silently ignored.
                    val resource = this@MenuSelection.javaClass.getResource("/about.txt")
                    if (resource != null) {
                        val tempFile = File.createTempFile("530-Editor", ".txt")
                        resource.openStream().use { input ->
                            tempFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        Desktop.getDesktop().open(tempFile)
                    }
                } catch (ex: Exception) { }
            }
        })
        val versionMenu = JMenu("Version Control").apply {
            this.font = menuFont
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            isFocusable = false
        }
        versionMenu.addMouseListener(VersionMenuListener())
        menuBar.add(loadMenu)
        menuBar.add(editorsMenu)
        menuBar.add(utilityMenu)
        menuBar.add(supportMenu)
        // The glue takes up the free width, pushing Version Control and About to the right edge of
        // the bar.
        menuBar.add(Box.createHorizontalGlue())
        menuBar.add(versionMenu)
        menuBar.add(aboutMenu)

        // Styling walks only the menus and items present at this point, so it must run after every
        // menu has been filled.
        adjustMenuBarSize(menuBar)

        return menuBar
    }

    /**
     * Every top-level menu, and recursively every item below it, gets the same margins, colours, a
     * height of 26 and 16 extra pixels of width. updateComponentTreeUI then refreshes the bar's UI
     * delegates.
     */
    private fun adjustMenuBarSize(menuBar: JMenuBar) {
        val menuBarHeight = 26
        val menuInsets = Insets(0, 8, 0, 8)
        val menuItemExtraWidth = 16
        val menuBackground = Color(60, 63, 65)
        val menuBarBackground = Color(43, 43, 43)
        val menuItemForeground = Color(187, 187, 187)

        for (i in 0 until menuBar.menuCount) {
            val menu = menuBar.getMenu(i)
            if (menu != null) {
                styleMenuComponent(menuInsets, menuBackground, menuItemForeground, menuItemExtraWidth, menuBarHeight, menu)
            }
        }

        menuBar.isOpaque = true
        menuBar.background = menuBarBackground
        menuBar.border = BorderFactory.createEmptyBorder(1, 2, 1, 2)
        SwingUtilities.updateComponentTreeUI(menuBar)
    }

    /**
     * Recurses through submenus. For example, Run is styled, then Definition editor, then each of
     * its items such as Npc, so every level gets the same look.
     */
    private fun styleMenuComponent(menuInsets: Insets, menuBackground: Color, menuItemForeground: Color, menuItemExtraWidth: Int, menuBarHeight: Int, component: JMenuItem) {
        component.margin = menuInsets
        component.isOpaque = true
        component.background = menuBackground
        component.foreground = menuItemForeground
        component.border = BorderFactory.createEmptyBorder()

        if (component is JMenu) {
            component.horizontalAlignment = SwingConstants.CENTER
            component.horizontalTextPosition = SwingConstants.CENTER
        } else {
            component.horizontalAlignment = SwingConstants.CENTER
        }

        // The preferred size is read after the margin and border have been set, so it reflects
        // them. For example, a natural width of 60 becomes a fixed size of 76 by 26; later text
        // changes will not resize the item.
        val pref = component.preferredSize
        component.preferredSize = Dimension(
            pref.width + menuItemExtraWidth,
            menuBarHeight
        )

        if (component is JMenu) {
            for (j in 0 until component.itemCount) {
                val item = component.getItem(j)
                if (item != null) {
                    styleMenuComponent(menuInsets, menuBackground, menuItemForeground, menuItemExtraWidth, menuBarHeight, item)
                }
            }
        }
    }

    /**
     * Called only after a successful load, so the Run and Utility menus stay disabled until a
     * cache path is set.
     */
    private fun updateMenus() {
        editorsMenu.isEnabled = true
        utilityMenu.isEnabled = true
        last_cache.isEnabled = true
    }

    private fun showNoCacheError() = JOptionPane.showMessageDialog(null, "No cache found!", "Please load the cache first.", JOptionPane.ERROR_MESSAGE)

    /**
     * The settings are updated only when a folder is chosen. Cancelling returns false and leaves
     * cachePath and the settings unchanged.
     */
    private fun loadCache(): Boolean {
        val chooser = JFileChooser()
        val path = chooseDirectory(chooser)
        if (path != null) {
            cachePath = "$path/"
            Main.settings.cacheLocation = cachePath
            return true
        }
        return false
    }

    /**
     * Only existence is checked. Any non-empty path that exists on disk is accepted as the cache.
     */
    private fun loadLastCache(): Boolean {
        val lastPath = Main.getCacheLocation()
        val path = lastPath.takeIf { it.isNotEmpty() && File(it).exists() }
        if (path != null) {
            cachePath = path
            return true
        }
        return false
    }

    private fun chooseDirectory(chooser: JFileChooser): String? {
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        // Returns null when the dialog is cancelled or closed, or when nothing was selected.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.absolutePath else null
    }

    /**
     * AtomicReference serves here as a mutable box that both listener objects hold. The starting
     * values of -1 mean no source tab and no drop target, and dragging starts false.
     */
    private fun enableTabReordering(tabbedPane: JTabbedPane) {
        // Drag state shared between the mouse and mouse-motion listeners
        val dragSourceIndex = AtomicReference<Int?>(-1)
        val startMouseX = AtomicReference<Int?>(0)
        val dropTargetIndex = AtomicReference<Int?>(-1)
        val dragging = AtomicReference<Boolean?>(false)

        tabbedPane.addMouseListener(
            TabDragListener(dragSourceIndex, tabbedPane, startMouseX, dragging, dropTargetIndex, this)
        )

        tabbedPane.addMouseMotionListener(
            TabDragMotionListener(dragSourceIndex, dragging, startMouseX, tabbedPane, dropTargetIndex, this)
        )
    }

    /**
     * dest is a slot index counted before the removal. For example, with tabs A B C D, moving 0 to
     * 3 removes A to give B C D, then inserts at 2 to give B C A D, which places A before D.
     * Moving 3 to 0 gives D A B C. The tab component is re-attached because removeTabAt drops it.
     */
    internal fun moveTab(tabbedPane: JTabbedPane, src: Int, dest: Int) {
        if (src == dest || src !in 0 until tabbedPane.tabCount) {
            return
        }
        val title = tabbedPane.getTitleAt(src)
        val icon = tabbedPane.getIconAt(src)
        val tip = tabbedPane.getToolTipTextAt(src)
        val comp = tabbedPane.getComponentAt(src)
        val tabComp = tabbedPane.getTabComponentAt(src)

        tabbedPane.removeTabAt(src)
        // Clamping lets a drop past the last tab land at the end. For example, with four tabs, src
        // 0 and dest 4 gives 3, which is the new tab count.
        val insertAt = (if (dest > src) dest - 1 else dest)
            .coerceIn(0, tabbedPane.tabCount)

        tabbedPane.insertTab(title, icon, comp, tip, insertAt)
        tabbedPane.setTabComponentAt(insertAt, tabComp)
        tabbedPane.setSelectedIndex(insertAt)
    }

    /**
     * All borders are cleared first, so at most one tab shows a marker at a time. A 6-pixel white
     * edge appears on the right side when moving right and on the left side otherwise. index must
     * be a valid tab index.
     */
    internal fun highlightTab(tabbedPane: JTabbedPane, index: Int, movingRight: Boolean) {
        clearTabHighlights(tabbedPane)
        val comp = tabbedPane.getTabComponentAt(index)
        if (comp is JComponent) {
            comp.border = if (movingRight) {
                BorderFactory.createMatteBorder(0, 0, 0, 6, Color(255, 255, 255))
            } else {
                BorderFactory.createMatteBorder(0, 6, 0, 0, Color(255, 255, 255))
            }
        }
    }

    /**
     * Resets only custom tab components that are JComponents, which covers every tab added through
     * addClosableTab.
     */
    internal fun clearTabHighlights(tabbedPane: JTabbedPane) {
        for (i in 0 until tabbedPane.tabCount) {
            val comp = tabbedPane.getTabComponentAt(i)
            if (comp is JComponent) {
                comp.border = BorderFactory.createEmptyBorder()
            }
        }
    }

    /**
     * An editor opens only when cachePath is non-empty and exists on disk. An already open editor
     * is switched to, either directly or after asking; a label with no registered module is
     * ignored silently.
     */
    private fun openEditorTab(type: String) {
        if (cachePath.isEmpty() || !File(cachePath).exists()) {
            showNoCacheError()
            return
        }
        val existingPanel = editorTabs[type]
        if (existingPanel != null) {
            // The tab holds the FadePanel rather than the editor panel, so the wrapper is found by
            // comparing its content with the stored panel.
            val fadePanel =
                tabbedPane.components.filterIsInstance<FadePanel>().find { it.content == existingPanel }
            val onSwitch = SwitchToTab(fadePanel, this)

            if (showAlreadyOpenDialog) {
                showEditorAlreadyOpenDialog(this, type, onSwitch)
            } else {
                onSwitch()
            }
            return
        }
        // The delegate is configured again on each new editor, with a keys file path relative to
        // the working directory. CacheUtils.library is then pointed at the same library the panel
        // receives.
        val module = registeredEditors[type] ?: return
        try {
            configureCacheDelegate(cachePath, "data/keys.json")
            val cache = getCache() as CacheDelegate
            CacheUtils.library = cache.library
            val panel = module.createPanel(cache)
            // The panel is recorded only after createPanel succeeds, so a failure leaves no entry
            // behind and the next attempt builds the panel again.
            editorTabs[type] = panel
            addClosableTab(type, panel)
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(
                this,
                "Failed to open $type Editor: ${e.message}",
                "Error",
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    /**
     * Asks for confirmation and an output folder before any work is done. Cancelling either dialog
     * returns without changing anything.
     */
    private fun rebuildCache() {
        if (cachePath.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No cache found!", "Please load the cache first.", JOptionPane.ERROR_MESSAGE)
            return
        }

        val confirm = JOptionPane.showConfirmDialog(
            this,
            "Rebuild cache indices?",
            "Confirm",
            JOptionPane.YES_NO_OPTION
        )
        if (confirm != JOptionPane.YES_OPTION) return

        val chooser = JFileChooser().apply {
            dialogTitle = "Select output directory"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }

        val result = chooser.showSaveDialog(this)
        if (result != JFileChooser.APPROVE_OPTION) return

        val outputDir = chooser.selectedFile
        val progressBar = JProgressBar().apply { isIndeterminate = true }
        // The dialog is modal, so making it visible blocks. That is why the worker is started
        // before the dialog is shown; done() then disposes the dialog, which releases this call.
        val progressDialog = JDialog(this, "Rebuilding cache", true).apply {
            layout = BorderLayout(10, 10)
            add(JLabel("Please wait...", SwingConstants.CENTER), BorderLayout.NORTH)
            add(progressBar, BorderLayout.CENTER)
            pack()
            setLocationRelativeTo(null)
            isResizable = false
        }

        object : SwingWorker<Unit, Unit>() {
            // Set when the rebuild fails, so done() shows the error alone.
            private var failed = false

            override fun doInBackground() {
                // A separate CacheLibrary is opened on cachePath for the rebuild, independent of
                // the editors' delegate. It is closed in finally whether rebuild and fixCrcs
                // succeed or throw.
                var cache: CacheLibrary? = null
                try {
                    cache = CacheLibrary.create(cachePath)
                    cache.rebuild(outputDir)
                    cache.fixCrcs(true)
                } catch (e: Exception) {
                    failed = true
                    // doInBackground runs off the event thread, so the error dialog is posted back
                    // to it.
                    SwingUtilities.invokeLater {
                        JOptionPane.showMessageDialog(
                            null,
                            "Error rebuilding: ${e.message}",
                            "Error",
                            JOptionPane.ERROR_MESSAGE
                        )
                    }
                } finally {
                    cache?.close()
                }
            }

            /**
             * done() runs on the event thread after doInBackground has finished, so failed already
             * holds its final value here.
             */
            override fun done() {
                progressDialog.dispose()
                if (!failed) JOptionPane.showMessageDialog(null, "Cache rebuild complete!", "Done", JOptionPane.INFORMATION_MESSAGE)
            }
        }.execute()

        progressDialog.isVisible = true
    }

    private fun openFileManager() {
        if (cachePath.isEmpty()) {
            JOptionPane.showMessageDialog(null, "No cache found!", "Please load the cache first.", JOptionPane.ERROR_MESSAGE)
            return
        }

        // The null owner is cast to Frame so that the JDialog(Frame, String, Boolean) constructor
        // is chosen among the overloads.
        val waitDialog = JDialog(null as Frame?, "Loading...", true).apply {
            layout = BorderLayout(10, 10)
            add(JLabel("Building tree, please wait...", SwingConstants.CENTER), BorderLayout.NORTH)
            add(JProgressBar().apply { isIndeterminate = true }, BorderLayout.CENTER)
            setSize(300, 100)
            setLocationRelativeTo(null)
        }

        // FileManager is built on a plain background thread while the modal dialog blocks the
        // caller. On success or failure the dialog is disposed on the event thread, and only then
        // is the manager or the error shown.
        thread {
            try {
                val manager = FileManager(cachePath)
                SwingUtilities.invokeLater {
                    waitDialog.dispose()
                    manager.isVisible = true
                }
            } catch (ex: Exception) {
                SwingUtilities.invokeLater {
                    waitDialog.dispose()
                    JOptionPane.showMessageDialog(null, "Error opening File Manager: ${ex.message}", "Error", JOptionPane.ERROR_MESSAGE)
                }
            }
        }

        waitDialog.isVisible = true
    }

    /**
     * Runs on the event thread and zips the whole cache folder into data/backups under the working
     * directory, creating that folder if needed.
     */
    private fun backupCache() {
        // A folder removed since it was loaded is no cache either, and would give an empty zip.
        if (cachePath.isEmpty() || !File(cachePath).exists()) {
            showNoCacheError()
            return
        }

        val backupDir = File("data/backups/")
        if (!backupDir.exists()) backupDir.mkdirs()

        // The yyyyMMdd_HHmmss stamp makes names sort by time. Two backups within the same second
        // get the same name, and outputStream truncates the older file.
        val zipFile = File(backupDir, "cache_backup_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.zip")

        try {
            // use closes the zip stream even when zipDirectory throws, and the exception then
            // reaches the failure dialog.
            ZipOutputStream(zipFile.outputStream()).use { zos ->
                zipDirectory(File(cachePath), zos, "")
            }
            JOptionPane.showMessageDialog(null, "Backup created: ${zipFile.name}")
        } catch (ex: Exception) {
            JOptionPane.showMessageDialog(null, "Backup failed: ${ex.message}")
        }
    }

    /**
     * The separator appended to the canonical root stops a sibling folder from passing the prefix
     * check. For example, with target /c/cache, the entry "../cache2/x" resolves to /c/cache2/x,
     * which does not start with "/c/cache/" and is skipped.
     */
    private fun unzip(zipFile: File, targetDir: File) {
        val targetRoot = targetDir.canonicalPath + File.separator
        ZipFile(zipFile).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                val file = File(targetDir, entry.name)
                // Skip entries that would resolve outside the target directory
                if (!file.canonicalPath.startsWith(targetRoot)) return@forEach
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Parent folders are created for each file because zipDirectory writes file
                    // entries only, never directory entries.
                    file.parentFile.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
        }
    }

    /**
     * A missing backup folder makes listFiles return null, and an empty folder leaves no zip to
     * pick; both reach the "No backups found" message.
     */
    private fun unpackLastBackup() {
        val backupDir = File("data/backups/")
        val lastBackup = backupDir.listFiles()
            ?.filter { it.extension == "zip" }
            ?.maxByOrNull { it.lastModified() }

        if (lastBackup == null) {
            JOptionPane.showMessageDialog(null, "No backups found.")
            return
        }

        // The newest zip by modification time is extracted over the loaded cache. Existing files
        // with the same names are overwritten, and files not in the archive are left in place.
        unzip(lastBackup, File(cachePath))
        JOptionPane.showMessageDialog(null, "Restored backup: ${lastBackup.name}.")
    }

    /**
     * Recurses with entry names relative to the root folder and joined with "/". For example,
     * root/sub/a.bin is stored as "sub/a.bin", which unzip writes back under cachePath to the same
     * layout. Empty folders produce no entries.
     */
    private fun zipDirectory(dir: File, zos: ZipOutputStream, parent: String) {
        if (!dir.exists()) {
            JOptionPane.showMessageDialog(null, "No cache found!", "Please load the cache first.", JOptionPane.ERROR_MESSAGE)
            return
        }

        if (dir.isDirectory) {
            dir.listFiles()?.forEach { file ->
                val entryName = if (parent.isEmpty()) file.name else "$parent/${file.name}"
                zipDirectory(file, zos, entryName)
            }
        } else {
            // Each file becomes one entry: the entry is opened, the bytes are copied in, and the
            // entry is closed before the next putNextEntry.
            dir.inputStream().use { fis ->
                zos.putNextEntry(ZipEntry(parent))
                fis.copyTo(zos)
                zos.closeEntry()
            }
        }
    }
}
