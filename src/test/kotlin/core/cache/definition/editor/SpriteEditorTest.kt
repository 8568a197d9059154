/*
 * Drives SpriteEditor on a sample cache holding sprites 0 to 2 through its sprite tree, buttons
 * and zoom controls, reopening the editor to check that changes were stored. The tree root has one
 * node per SpriteEncoder with one child per frame; selecting a tree path picks the sprite or frame
 * the next button acts on. File choosers are fed from answers queued with Ui.answer before each
 * click.
 */
package core.cache.definition.editor

import app.ui.ImagePanel
import core.cache.definition.encoder.SpriteEncoder
import modules.SpriteEditorModule
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.Ui
import support.Ui.button
import support.Ui.edt
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.Collections
import javax.imageio.ImageIO
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JSlider
import javax.swing.JTextField
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

class SpriteEditorTest {
    private val folder = Ui.sampleCache()
    /**
     * A var, because tests replace it after closing and reopening.
     */
    private var editor = open()

    private fun open(): SpriteEditor {
        Ui.openModule(SpriteEditorModule(), folder)
        return Ui.window(SpriteEditor::class.java)
    }

    @AfterEach
    fun close() = edt { JFrame.getFrames().forEach { it.dispose() } }

    private fun nodes() = edt { Collections.list(editor.spriteTreeRoot.children()).map { it as DefaultMutableTreeNode } }
    private fun sprites() = nodes().map { it.userObject as SpriteEncoder }
    /**
     * A negative frame selects the sprite node; otherwise the child node of that frame.
     */
    private fun select(id: Int, frame: Int = -1) = edt {
        val node = nodes().first { (it.userObject as SpriteEncoder).id == id }
        editor.spriteTree.selectionPath = TreePath(if (frame < 0) node.path else (node.getChildAt(frame) as DefaultMutableTreeNode).path)
    }
    /**
     * Pixel 0 is transparent; pixel i is (rgb or opaque alpha) xor i, so for rgb 0x336699 pixel 4
     * is 0xFF33669D, and no two pixels match.
     */
    private fun png(rgb: Int, size: Int = 3) = File(Ui.tempDir(), "$rgb.png").also { file ->
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        for (i in 0 until size * size) image.setRGB(i % size, i / size, if (i == 0) 0 else rgb or (0xFF shl 24) xor i)
        ImageIO.write(image, "png", file)
    }
    private fun pixels(image: BufferedImage) = IntArray(image.width * image.height) { image.getRGB(it % image.width, it / image.width) }

    @Test
    fun `sprites added, framed, replaced and removed stay changed after reopening`() {
        assertEquals(listOf(0, 1, 2), sprites().map { it.id })
        val first = png(0x336699)
        // Choosing two files at once adds sprites 3 and 4.
        Ui.answer(arrayOf(first, png(0x996633)))
        edt { button(editor, "Add sprite").doClick() }
        close()
        editor = open()
        assertEquals(listOf(0, 1, 2, 3, 4), sprites().map { it.id })
        select(3)
        // Adds a 4 by 4 second frame to sprite 3; later only the top-left 3 by 3 area of its first
        // frame is compared with the PNG.
        Ui.answer(png(0x123456, 4))
        edt { button(editor, "Add frame").doClick() }
        select(0, 0)
        // Replaces frame 0 of sprite 0 with a 5-wide image, read back as width 5.
        Ui.answer(png(0x654321, 5))
        edt { button(editor, "Replace frame").doClick() }
        // Once this frame is removed, sprite 1 no longer appears after reopening.
        select(1, 0)
        edt { button(editor, "Remove frame").doClick() }
        select(2)
        edt { button(editor, "Remove sprite").doClick() }

        close()
        editor = open()
        assertEquals(listOf(0, 3, 4), sprites().map { it.id })
        val byId = sprites().associateBy { it.id }
        assertEquals(listOf(5, 2, 1), listOf(byId[0]!!.images[0].width, byId[3]!!.images.size, byId[4]!!.images.size))
        assertEquals(pixels(ImageIO.read(first)).toList(), pixels(byId[3]!!.images[0].getSubimage(0, 0, 3, 3)).toList())
    }

    @Test
    fun `export frame, export sprite and dump all write PNGs or dat files`() {
        val out = Ui.tempDir()
        select(0)
        Ui.answer(arrayOf(png(1), png(2)))
        edt { button(editor, "Add frame").doClick() }
        // The two files answer Export frame and Export sprite in order; the sprite export also
        // fills a 0_frames folder with one PNG per frame of sprite 0, now three.
        Ui.answer(File(out, "frame.png"), File(out, "sprite.png"))
        edt { button(editor, "Export frame").doClick(); button(editor, "Export sprite").doClick() }
        assertEquals(3, ImageIO.read(File(out, "frame.png")).width)
        assertEquals(listOf("0.png", "1.png", "2.png"), File(out, "0_frames").list()!!.sorted())
        Ui.answer(out)
        // Writes a one-frame sprite as id.png and a sprite with several frames into a folder named
        // by its id.
        edt { button(editor, "Dump All").doClick() }
        assertTrue(File(out, "1.png").exists() && File(out, "0/2.png").exists())
        val dats = Ui.tempDir()
        Ui.answer(dats)
        // With Export as .dat ticked, sprite 0 is written as 0.dat holding its three frames.
        edt { Ui.findAll(editor, JCheckBox::class.java).first { it.text == "Export as .dat" }.isSelected = true; button(editor, "Dump All").doClick() }
        assertEquals(3, SpriteEncoder.decode(0, File(dats, "0.dat").readBytes()).images.size)
        // A folder that does not exist makes Dump All show a message starting with "Export failed:
        // ".
        Ui.answer(File(dats, "not yet made"))
        edt { button(editor, "Dump All").doClick() }
        assertTrue(Ui.messages.last().startsWith("Export failed: "), Ui.messages.last())
    }

    @Test
    fun `zoom follows the slider, the wheel, reset and auto fit, and search filters by id`() {
        select(1)
        val label = Ui.findAll(editor, JLabel::class.java).first { it.text.startsWith("Zoom") }
        val panel = Ui.findAll(editor, ImagePanel::class.java).single()
        edt { Ui.findAll(editor, JSlider::class.java).single().value = 4 }
        assertEquals("Zoom: 4x", label.text)
        // One wheel notch with rotation -1 raises the zoom from 4x to 5x.
        edt { panel.dispatchEvent(MouseWheelEvent(panel, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)) }
        assertEquals("Zoom: 5x", label.text)
        edt { button(editor, "Reset Zoom").doClick() }
        assertEquals("Zoom: 1x", label.text)
        edt { Ui.findAll(editor, JCheckBox::class.java).first { it.text.startsWith("Auto fit") }.isSelected = true }
        select(0)
        // Auto fit shows two decimals; 10.00x is the fit for sprite 0 of this sample.
        assertEquals("Zoom: 10.00x", label.text)
        // The first text field is the search box; 2 leaves only sprite 2 in the tree.
        edt { Ui.findAll(editor, JTextField::class.java).first().text = "2" }
        assertEquals(listOf(2), sprites().map { it.id })
    }
}
