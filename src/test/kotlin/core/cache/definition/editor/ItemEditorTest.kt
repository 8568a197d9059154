/*
 * Tests ItemEditor, opened through ItemEditorModule on a sample cache, by driving its Swing
 * controls and then reading items from the cache with a new ItemDecoder. Dialog answers are queued
 * with Ui.answer before the click that opens the dialog, because Ui's polling hands them out, in
 * order, to dialogs as they appear. The tests cover search, saving fields and params, list
 * actions, TXT and .dat export and import, model packing and dumping, and saves made while another
 * module is open.
 */
package core.cache.definition.editor

import core.cache.definition.data.ItemDefinition
import core.cache.definition.decoder.ItemDecoder
import core.cache.CacheDelegate
import modules.ItemEditorModule
import modules.NpcEditorModule
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.Click
import support.Fill
import support.Ui
import support.Ui.button
import support.Ui.edt
import java.io.File
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel
import tools.ModelExporter
import tools.ModelPacker

class ItemEditorTest {
    /**
     * Must come before editor: open() runs in the next initializer and needs this folder.
     */
    private val folder = Ui.sampleCache()
    private val editor = open()

    private fun open(): ItemEditor {
        Ui.openModule(ItemEditorModule(), folder)
        return Ui.window(ItemEditor::class.java)
    }

    @AfterEach
    fun close() = edt { JFrame.getFrames().filter { it !is app.MenuSelection }.forEach { it.dispose() } }

    private fun list(e: ItemEditor = editor) = Ui.findAll(e, JList::class.java).first()
    private fun names(e: ItemEditor = editor) = edt { (0 until list(e).model.size).map { (list(e).model.getElementAt(it) as ItemDefinition).name } }
    private fun select(name: String, e: ItemEditor = editor) = edt {
        val model = list(e).model
        list(e).selectedIndex = (0 until model.size).first { (model.getElementAt(it) as ItemDefinition).name == name }
    }
    /**
     * Looks the key up, by reflection, in the private basicFields, colorFields and otherFields
     * maps and returns the first match; an unknown key throws.
     */
    private fun field(key: String, e: ItemEditor = editor): JTextField {
        val maps = listOf("basicFields", "colorFields", "otherFields").map { name ->
            ItemEditor::class.java.getDeclaredField(name).apply { isAccessible = true }.get(e) as Map<*, *>
        }
        return maps.firstNotNullOf { it[key] } as JTextField
    }
    /**
     * Reads through a new CacheDelegate on the folder, so checks see what reached the cache, not
     * the editor's list in memory.
     */
    private fun cached(id: Int) = ItemDecoder(CacheDelegate(folder.path + "/", "")).load(id)

    @Test
    fun `the list shows the cache's items and searches by name and id`() {
        assertEquals(listOf("Bronze dagger", "Iron sword", "Lobster", "Coins"), names())
        val search = Ui.findAll(editor, JTextField::class.java).first()
        select("Bronze dagger")
        // The search ignores case: IRON matches Iron sword.
        edt { search.text = "IRON" }
        assertEquals(listOf("Iron sword"), names())
        edt { list().selectedIndex = 0 }
        assertEquals("Iron sword", edt { field("name").text })
        // Digits match by id: 3 leaves only Coins, item 3.
        edt { search.text = "3" }
        assertEquals(listOf("Coins"), names())
    }

    @Test
    fun `saved edits read back from the cache after reopening`() {
        select("Iron sword")
        edt {
            field("name").text = "Steel sword"
            // This text does not parse, so the saved cost stays 20.
            field("cost").text = "not a number"
            // Slots are split by semicolons; the empty first slot saves as null.
            field("options").text = ";Wield;;;Drop"
            field("modelId").text = "1234"
            field("changedColours").text = "10=20"
            val params = Ui.findAll(editor, JTable::class.java).first().model as DefaultTableModel
            params.addRow(arrayOf("7", "text"))
            button(editor, "Save").doClick()
        }
        val item = cached(1)!!
        assertEquals(listOf("Steel sword", 20, null, "Wield", 1234, "10=20"),
            listOf(item.name, item.cost, item.options[0], item.options[1], item.modelId, item.changedModelColors))
        // Params 5 and 6 come from the sample item; the added row 7 keeps "text" as a String
        // value.
        assertEquals(mapOf(5L to 1, 6L to "note 1", 7L to "text"), item.params)
        close()
        val reopened = open()
        select("Steel sword", reopened)
        assertEquals("10=20", edt { field("changedColours", reopened).text })
    }

    @Test
    fun `add, clone, remove and add note reach the cache`() {
        // Add and Clone take the next ids, 4 and 5; the added item's name reads as the text
        // "null". Remove reaches the cache with no Save, and Add note writes item 6 with noteId 3
        // and template 799.
        edt { button(editor, "Add").doClick(); button(editor, "Save").doClick() }
        assertEquals("null", cached(4)?.name)
        select("Lobster")
        edt { button(editor, "Clone").doClick(); button(editor, "Save").doClick() }
        assertEquals("Lobster", cached(5)?.name)
        select("Bronze dagger")
        edt { button(editor, "Remove").doClick() }
        assertNull(cached(0))
        select("Coins")
        edt { button(editor, "Add note").doClick() }
        assertEquals(listOf(3, 799), cached(6)!!.let { listOf(it.noteId, it.notedTemplateId) })
        close()
        // After reopening, the list holds ids 1 to 6 in order, with id 0 gone.
        assertEquals(listOf("Iron sword", "Lobster", "Coins", "null", "Lobster", "null"), names(open()))
    }

    @Test
    fun `export TXT, export dat and load dat under a new id`() {
        select("Lobster")
        // This Click presses the Export button of the custom dialog that Export TXT opens.
        Ui.answer(Click("Export"))
        edt { button(editor, "Export TXT").doClick() }
        // The path is relative to the working directory and named after item id 2.
        val text = File("data/export/items/item_2.txt").readText()
        assertTrue(text.startsWith("id = 2\nname = Lobster\n"), text)
        // Unset option slots are written as (no), and the file ends with an empty extras line.
        assertTrue(text.contains("options = Wield;(no);(no);(no);Drop") && text.endsWith("extras = \n"), text)

        val dat = File(Ui.tempDir(), "item.dat")
        Ui.answer(dat)
        edt { button(editor, "Export .dat").doClick() }
        // A non-numeric id gives the Invalid ID message; the same file is then loaded again as id
        // 300.
        Ui.answer(dat, "abc")
        edt { button(editor, "Load .dat").doClick() }
        assertTrue(Ui.messages.contains("Invalid ID entered!"))
        Ui.answer(dat, "300")
        edt { button(editor, "Load .dat").doClick() }
        assertEquals("Lobster", cached(300)?.name)
    }

    @Test
    fun `load dat and save keep each other's writes with a second editor open`() {
        val dat = File(Ui.tempDir(), "item.dat")
        select("Bronze dagger")
        Ui.answer(dat)
        edt { button(editor, "Export .dat").doClick() }
        // Opening a second module sets up the shared cache delegate again; the saves and the .dat
        // load that follow must all reach the cache without undoing one another.
        Ui.openModule(NpcEditorModule(), folder)
        select("Iron sword")
        edt { field("name").text = "Iron longsword"; button(editor, "Save").doClick() }
        Ui.answer(dat, "20")
        edt { button(editor, "Load .dat").doClick() }
        select("Coins")
        edt { field("name").text = "Gold coins"; button(editor, "Save").doClick() }
        assertEquals(listOf("Iron longsword", "Gold coins", "Bronze dagger"), listOf(1, 3, 20).map { cached(it)?.name })
    }

    @Test
    fun `add model packs a file into index 7 and dump model writes it back`() {
        // 300 bytes counting 0 to 255 and then 0 to 43, since toByte wraps.
        val model = File(Ui.tempDir(), "model.dat").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        edt { button(editor, "Add model").doClick() }
        val packer = Ui.window(ModelPacker::class.java)
        Ui.answer(model)
        edt { button(packer, "Browse").doClick(); button(packer, "Pack").doClick() }
        // 2 is the id the packer reports for this sample cache; Dump model then exports id 2 and
        // must give back the same bytes.
        assertTrue(Ui.messages.contains("Model packed as ID 2"))
        edt { button(editor, "Dump model").doClick() }
        val exporter = Ui.window(ModelExporter::class.java)
        val out = File(Ui.tempDir(), "out.dat")
        Ui.answer(out)
        edt { Ui.findAll(exporter, JTextField::class.java).first().text = "2"; button(exporter, "Export").doClick() }
        assertArrayEquals(model.readBytes(), out.readBytes())
    }

    @Test
    fun `params add, edit, remove and examples`() {
        select("Lobster")
        val params = Ui.findAll(editor, JTable::class.java).first()
        // Fills 9 and 99 into the text fields of the option pane that the second Add button opens.
        Ui.answer(Fill(listOf("9", "99")))
        // Row 2 is the new param; Edit on it opens a pane with no answer queued, which Ui
        // confirms. Removing row 0 leaves params 6 and 9.
        edt {
            button(editor, "Add", 1).doClick()
            params.setRowSelectionInterval(2, 2)
            button(editor, "Edit").doClick()
            params.setRowSelectionInterval(0, 0)
            button(editor, "Remove", 1).doClick()
            button(editor, "Examples").doClick()
            button(editor, "Save").doClick()
        }
        assertEquals(mapOf(6L to "note 2", 9L to 99), cached(2)!!.params)
        // The Examples message is a scroll pane, recorded through its toString.
        assertTrue(Ui.messages.any { it.startsWith("javax.swing.JScrollPane") })
    }
}
