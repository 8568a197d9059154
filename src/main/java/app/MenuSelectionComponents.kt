package app

import app.ui.FadePanel
import app.ui.SettingsPanel
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/** The main window's content: its background image stretched over the panel, when there is one. */
internal class BackgroundPanel(private val frame: MenuSelection, layout: LayoutManager) : JPanel(layout) {
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        frame.backgroundImage?.let { g.drawImage(it, 0, 0, width, height, this) }
    }
}

/**
 * Editor tabs on the left, the settings panel on the right. When the window is resized the divider
 * keeps the settings panel at its width, or out of sight while it is hidden.
 */
internal class SettingsSplitPane(frame: MenuSelection, tabs: JTabbedPane, private val settings: SettingsPanel) :
    JSplitPane(HORIZONTAL_SPLIT, tabs, settings) {
    init {
        frame.addComponentListener(object : ComponentAdapter() {
            // Runs after the new layout, when the split pane has its new width.
            override fun componentResized(e: ComponentEvent) = SwingUtilities.invokeLater {
                dividerLocation = if (settings.isVisible) width - SETTINGS_WIDTH else width
            }
        })
    }

    companion object {
        const val SETTINGS_WIDTH = 500
    }
}

/** Support: where to get help. */
internal class SupportMenuListener : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent?) {
        JOptionPane.showMessageDialog(
            null,
            "For help, read README.md beside the program, or open an issue in the project's tracker.",
            "Support",
            JOptionPane.INFORMATION_MESSAGE
        )
    }
}

/** Version Control: the program's version, from the jar manifest. */
internal class VersionMenuListener : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent?) {
        val version = MenuSelection::class.java.`package`?.implementationVersion ?: "development build"
        JOptionPane.showMessageDialog(null, "rs2editor version $version", "Version Control", JOptionPane.INFORMATION_MESSAGE)
    }
}

/** Press: remembers the tab under the mouse. Release: moves a dragged tab to the marked drop index. */
internal class TabDragListener(
    private val dragSourceIndex: AtomicReference<Int?>,
    private val tabbedPane: JTabbedPane,
    private val startMouseX: AtomicReference<Int?>,
    private val dragging: AtomicReference<Boolean?>,
    private val dropTargetIndex: AtomicReference<Int?>,
    private val frame: MenuSelection,
) : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
        dragSourceIndex.set(tabbedPane.indexAtLocation(e.x, e.y))
        startMouseX.set(e.x)
        dragging.set(false)
        dropTargetIndex.set(-1)
    }

    override fun mouseReleased(e: MouseEvent) {
        val source = dragSourceIndex.get() ?: -1
        val target = dropTargetIndex.get() ?: -1
        if (dragging.get() == true && source >= 0 && target >= 0) frame.moveTab(tabbedPane, source, target)
        frame.clearTabHighlights(tabbedPane)
        dragSourceIndex.set(-1)
        dropTargetIndex.set(-1)
        dragging.set(false)
    }
}

/**
 * Drag: past a few pixels, marks the tab under the mouse on the side the tab would land. Moving
 * right drops after that tab, moving left before it.
 */
internal class TabDragMotionListener(
    private val dragSourceIndex: AtomicReference<Int?>,
    private val dragging: AtomicReference<Boolean?>,
    private val startMouseX: AtomicReference<Int?>,
    private val tabbedPane: JTabbedPane,
    private val dropTargetIndex: AtomicReference<Int?>,
    private val frame: MenuSelection,
) : MouseMotionAdapter() {
    override fun mouseDragged(e: MouseEvent) {
        if ((dragSourceIndex.get() ?: -1) < 0) return
        val startX = startMouseX.get() ?: e.x
        if (Math.abs(e.x - startX) < 5) return
        dragging.set(true)
        val target = tabbedPane.indexAtLocation(e.x, e.y)
        if (target < 0) return
        val movingRight = e.x > startX
        frame.highlightTab(tabbedPane, target, movingRight)
        dropTargetIndex.set(if (movingRight) target + 1 else target)
    }
}

/** Selects the editor's existing tab. */
internal class SwitchToTab(
    private val fadePanel: FadePanel?,
    private val frame: MenuSelection,
) : () -> Unit {
    override fun invoke() {
        if (fadePanel != null) frame.tabbedPane.selectedComponent = fadePanel
    }
}
