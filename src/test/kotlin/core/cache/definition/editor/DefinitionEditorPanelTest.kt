/*
 * Drives DefinitionEditorPanel through several editor modules on a sample cache. Each test selects
 * a definition, writes text into the field and entry table models, calls save, then opens the
 * module again to read the values back. All Swing access goes through Ui.edt, which runs the block
 * on the event dispatch thread. The tests cover list labels, added entry rows, the list and option
 * text syntax, and edits whose text does not parse.
 */
package core.cache.definition.editor

import app.EditorModule
import core.cache.Definition
import modules.EnumEditorModule
import modules.IdentityKitEditorModule
import modules.NpcEditorModule
import modules.ObjectEditorModule
import modules.StructEditorModule
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import support.Ui
import support.Ui.edt
import javax.swing.JLabel

class DefinitionEditorPanelTest {
    /**
     * JUnit makes a new instance for each test, so each test writes the sample cache into its own
     * temp folder and edits never carry over.
     */
    private val folder = Ui.sampleCache()

    /**
     * Opening again builds a new panel on the cache, so the selected row shows what was last
     * saved, not an earlier panel's state.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(module: EditorModule, index: Int) =
        (Ui.openModule(module, folder) as DefinitionEditorPanel<Definition>).also { edt { it.list.selectedIndex = index } }

    /** The Field/Value rows, and the Key/Value rows, of the selected definition. */
    private fun fields(panel: DefinitionEditorPanel<*>) = edt { (0 until panel.fieldsModel.rowCount).associate { panel.fieldsModel.getValueAt(it, 0) to panel.fieldsModel.getValueAt(it, 1) } }
    /**
     * Column 0 is the key and column 1 the value, kept as the objects the model holds: keys come
     * back as Int for enum rows and Long for params, as the assertions show.
     */
    private fun entries(panel: DefinitionEditorPanel<*>) = edt { (0 until panel.entriesModel.rowCount).associate { panel.entriesModel.getValueAt(it, 0) to panel.entriesModel.getValueAt(it, 1) } }

    private fun edit(panel: DefinitionEditorPanel<*>, values: Map<String, String>, entries: Map<Int, Any> = emptyMap()) = edt {
        // Only rows whose field name appears in values are set; entries maps a row index to its
        // new value, and save runs once, after both.
        for (row in 0 until panel.fieldsModel.rowCount) values[panel.fieldsModel.getValueAt(row, 0)]?.let { panel.fieldsModel.setValueAt(it, row, 1) }
        entries.forEach { (row, value) -> panel.entriesModel.setValueAt(value, row, 1) }
        panel.save()
    }

    private fun labels(panel: DefinitionEditorPanel<Definition>) = edt {
        (0 until panel.list.model.size).map { (panel.list.cellRenderer.getListCellRendererComponent(panel.list, panel.list.model.getElementAt(it), it, false, false) as JLabel).text }
    }

    @Test
    fun `npc and object edits are saved into the cache and read back`() {
        // Labels are read from the list's own cell renderer, in the form "id - name".
        assertEquals(listOf("0 - Man", "1 - Guard", "2 - Cow"), labels(open(NpcEditorModule(), 0)))
        val guard = open(NpcEditorModule(), 1)
        // The row is added before edit so that save stores it; it reads back as 12L to 7, a Long
        // key and an Int value parsed from the text.
        edt { guard.entriesModel.addRow(arrayOf("12", "7")) }
        // Options are five slots joined by semicolons, with empty text for unset slots; models are
        // a list joined by a comma and a space.
        edit(guard, mapOf("name" to "Captain", "models" to "7, 8", "options" to "Talk-to;Attack;;;", "size" to "3"))
        val npc = fields(open(NpcEditorModule(), 1))
        assertEquals(listOf("Captain", "7, 8", "Talk-to;Attack;;;", "3"), listOf(npc["name"], npc["models"], npc["options"], npc["size"]))
        assertEquals(mapOf(12L to 7), entries(open(NpcEditorModule(), 1)))

        edit(open(ObjectEditorModule(), 2), mapOf("name" to "Bank chest", "sizeX" to "2", "options" to ";Open;;;"))
        val obj = fields(open(ObjectEditorModule(), 2))
        assertEquals(listOf("Bank chest", "2", ";Open;;;"), listOf(obj["name"], obj["sizeX"], obj["options"]))
    }

    @Test
    fun `enum, struct and identity kit edits are saved into the cache and read back`() {
        val strings = open(EnumEditorModule(), 0)
        assertEquals(mapOf(1 to "Attack", 2 to "Strength"), entries(strings))
        // Row 1 of the string enum is key 2, so Strength becomes Defence.
        edit(strings, mapOf("defaultString" to "nothing"), mapOf(1 to "Defence"))
        val ints = open(EnumEditorModule(), 1)
        assertEquals(listOf("i", "i"), fields(ints).let { listOf(it["keyType"], it["valueType"]) })
        // Row 0 of the int enum is key 0 and becomes 60, while key 1 keeps 75.
        edit(ints, emptyMap(), mapOf(0 to "60"))
        assertEquals("nothing", fields(open(EnumEditorModule(), 0))["defaultString"])
        assertEquals(mapOf(1 to "Attack", 2 to "Defence"), entries(open(EnumEditorModule(), 0)))
        assertEquals(mapOf(0 to 60, 1 to 75), entries(open(EnumEditorModule(), 1)))

        val struct = open(StructEditorModule(), 1)
        edt { struct.entriesModel.addRow(arrayOf("103", "new text")) }
        // Rows 0 and 1 are keys 100 and 101; row 2, added just above, is saved with its text
        // unchanged.
        edit(struct, emptyMap(), mapOf(0 to "42", 1 to "renamed"))
        assertEquals(mapOf(100L to 42, 101L to "renamed", 103L to "new text"), entries(open(StructEditorModule(), 1)))

        edit(open(IdentityKitEditorModule(), 2), mapOf("bodyPartId" to "6", "models" to "250"))
        assertEquals(listOf("6", "250"), fields(open(IdentityKitEditorModule(), 2)).let { listOf(it["bodyPartId"], it["models"]) })
    }

    @Test
    fun `a value that does not parse keeps the old value`() {
        // size and models do not parse and keep 1 and "400, 410", while the valid combatLevel 12
        // in the same save is still stored.
        edit(open(NpcEditorModule(), 0), mapOf("size" to "big", "models" to "1, x", "combatLevel" to "12"))
        edit(open(EnumEditorModule(), 1), emptyMap(), mapOf(0 to "fifty"))
        // Empty headModels text is rejected and keeps "301, -1, -1, -1, -1", while models reads
        // back as empty.
        edit(open(IdentityKitEditorModule(), 1), mapOf("headModels" to "", "models" to ""))
        val kit = fields(open(IdentityKitEditorModule(), 1))
        assertEquals(listOf("301, -1, -1, -1, -1", ""), listOf(kit["headModels"], kit["models"]))
        val npc = fields(open(NpcEditorModule(), 0))
        assertEquals(listOf("1", "400, 410", "12"), listOf(npc["size"], npc["models"], npc["combatLevel"]))
        assertEquals(mapOf(0 to 50, 1 to 75), entries(open(EnumEditorModule(), 1)))
    }
}
