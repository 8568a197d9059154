/*
 * A Swing panel that lists the definitions of one type, shows the selected one's fields through
 * reflection for editing, and writes it back through an AssetManager built from the decoder and
 * encoder. Selecting a list row calls show, which fills the field table with every non-map field
 * formatted as text and the entries table with the map field; save parses both tables back into
 * the same object and hands it to applySingleToCache. current links the two, since save works on
 * whatever show last loaded. The reflected field list is cached per class.
 */
package core.cache.definition.editor

import app.Main
import app.theme.HoverButton
import app.ui.VirtualListModel
import app.ui.setupLiveSearchField
import core.cache.AssetManager
import core.cache.Definition
import core.cache.DefinitionDecoder
import core.cache.DefinitionEncoder
import core.utils.CacheUtils
import core.utils.SwingUtils
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.table.DefaultTableModel

/**
 * The editor of one definition type: a searchable list, the selected definition's fields in a
 * Field/Value table, its map field (params or an enum's entries) in a Key/Value table, and Save,
 * which writes the definition into its index and archive. Fields are found by reflection; a value
 * that does not parse for its field keeps the old value.
 */
class DefinitionEditorPanel<T : Definition>(
    private val definitions: MutableList<T>,
    private val decoder: DefinitionDecoder<T>,
    private val encoder: DefinitionEncoder<T>,
) : JPanel(BorderLayout()) {
    /**
     * The filter matches the query against the list label, so a search finds both ids and names.
     */
    private val listModel = VirtualListModel(definitions) { def, query -> label(def).contains(query, ignoreCase = true) }
    internal val list = JList(listModel)
    private val searchField = JTextField()
    /**
     * Only the value column is editable, so the field names that save looks fields up by stay
     * intact.
     */
    internal val fieldsModel = object : DefaultTableModel(arrayOf("Field", "Value"), 0) {
        override fun isCellEditable(row: Int, column: Int) = column == 1
    }
    internal val entriesModel = DefaultTableModel(arrayOf("Key", "Value"), 0)
    private val fieldsTable = JTable(fieldsModel)
    private val entriesTable = JTable(entriesModel)
    /**
     * Null until the first selection; save does nothing while it is null.
     */
    private var current: T? = null

    /** Looked up once per class: the list labels and the search read them for every definition. */
    private val fieldsByClass = HashMap<Class<*>, List<Field>>()

    init {
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                // The label is set after the super call so that it replaces the default text the
                // renderer put in.
                val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                @Suppress("UNCHECKED_CAST")
                text = label(value as T)
                return component
            }
        }
        // Skipping adjusting events avoids reloading during a drag; show resets both tables, so
        // unsaved edits are lost when the selection changes.
        list.addListSelectionListener { if (!it.valueIsAdjusting) list.selectedValue?.let { def -> show(def) } }
        SwingUtils.setTextPrompt(searchField, "Search by name or id...")
        setupLiveSearchField(searchField, listModel)

        val left = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("${definitions.size} definitions")
            preferredSize = Dimension(280, 600)
            add(searchField, BorderLayout.NORTH)
            add(JScrollPane(list), BorderLayout.CENTER)
        }
        val entriesPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Entries")
            add(JScrollPane(entriesTable), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                // A new row has a blank key, which readEntries skips until it holds a number.
                add(HoverButton("Add").apply { addActionListener { entriesModel.addRow(arrayOf("", "")) } })
                add(HoverButton("Remove").apply {
                    // selectedRow is -1 when nothing is selected, so nothing is removed then.
                    addActionListener { entriesTable.selectedRow.takeIf { it >= 0 }?.let { entriesModel.removeRow(it) } }
                })
            }, BorderLayout.SOUTH)
        }
        val right = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Fields")
            add(JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(fieldsTable), entriesPanel).apply { resizeWeight = 0.7 }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.CENTER)).apply {
                add(HoverButton("Save").apply { addActionListener { save() } })
            }, BorderLayout.SOUTH)
        }
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right).apply { dividerLocation = 280 }, BorderLayout.CENTER)
        listModel.refresh()
    }

    /**
     * Static, synthetic and id fields are left out, so the id cannot be edited; making the fields
     * accessible lets private backing fields be read and set.
     */
    private fun fields(def: T): List<Field> = fieldsByClass.getOrPut(def.javaClass) {
        def.javaClass.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && it.name != "id" }
            .onEach { it.isAccessible = true }
    }

    private fun label(def: T): String {
        // A class with no name field is labelled by its id alone; id 12 named Rock gives "12 -
        // Rock".
        val name = fields(def).find { it.name == "name" }?.get(def)
        return if (name != null) "${def.id} - $name" else def.id.toString()
    }

    internal fun show(def: T) {
        current = def
        fieldsModel.rowCount = 0
        entriesModel.rowCount = 0
        for (field in fields(def)) {
            val value = field.get(def)
            // The map field goes to the entries table; a null map adds no rows.
            if (Map::class.java.isAssignableFrom(field.type)) {
                (value as Map<*, *>?)?.forEach { (k, v) -> entriesModel.addRow(arrayOf(k, v)) }
            } else {
                fieldsModel.addRow(arrayOf(field.name, format(value)))
            }
        }
    }

    /**
     * A NUL char shows as empty and parse turns empty text back into it. Primitive arrays are
     * comma-joined; string arrays are semicolon-joined with null as empty, so options Talk-to and
     * four nulls show as "Talk-to;;;;".
     */
    private fun format(value: Any?): String = when (value) {
        null -> ""
        '\u0000' -> ""
        is IntArray -> value.joinToString(", ")
        is ShortArray -> value.joinToString(", ")
        is ByteArray -> value.joinToString(", ")
        is Array<*> -> value.joinToString(";") { it?.toString() ?: "" }
        else -> value.toString()
    }

    /**
     * The value [text] stands for in [field], or [INVALID]. Blank arrays are null, or [INVALID]
     * where a new definition holds one (a field that is never null).
     */
    private fun parse(field: Field, text: String, old: Any?): Any? {
        // The return inside map leaves numbers itself, so one bad element makes the whole list
        // null: "1, x" ends as INVALID.
        fun <A> numbers(convert: (String) -> A?): List<A>? = text.split(',').map { convert(it.trim()) ?: return null }
        val blank = text.isBlank()
        // A null result falls to the check after the when: it becomes INVALID for primitives, or
        // where a new instance from the no-arg constructor holds a non-null default, and stays
        // null otherwise. A blank array for a field that defaults to null is therefore stored as
        // null.
        return when (field.type) {
            // Unparsable text gives null, which the check after the when turns into INVALID,
            // keeping the old value.
            Int::class.javaPrimitiveType -> text.trim().toIntOrNull()
            Boolean::class.javaPrimitiveType -> text.trim().toBooleanStrictOrNull()
            // Empty text gives NUL; more than one character gives null and so INVALID.
            Char::class.javaPrimitiveType -> if (text.isEmpty()) '\u0000' else text.singleOrNull()
            String::class.java -> text
            IntArray::class.java -> if (blank) null else numbers { it.toIntOrNull() }?.toIntArray() ?: INVALID
            ShortArray::class.java -> if (blank) null else numbers { it.toShortOrNull() }?.toShortArray() ?: INVALID
            ByteArray::class.java -> if (blank) null else numbers { it.toByteOrNull() }?.toByteArray() ?: INVALID
            Array<String?>::class.java -> {
                val parts = text.split(';')
                // The length follows the old array: "Talk-to" into five slots gives Talk-to and
                // four nulls, parts past the old size are dropped, and empty parts become null.
                Array((old as Array<*>?)?.size ?: parts.size) { i -> parts.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() } }
            }
            else -> INVALID
        } ?: if (field.type.isPrimitive || field.get(field.declaringClass.getDeclaredConstructor().newInstance()) != null) INVALID else null
    }

    /**
     * Keys of the map's declared key type; values keep the type of the value they replace. A new
     * enum entry takes the type of the others; a new param's type follows its own text.
     */
    private fun readEntries(field: Field, old: Map<*, *>?): MutableMap<Any, Any> {
        // Long keys when the map declares Long (as params do); any other declared type gets Int
        // keys.
        val keyType = (field.genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
        val entries = LinkedHashMap<Any, Any>()
        for (row in 0 until entriesModel.rowCount) {
            val keyText = entriesModel.getValueAt(row, 0)?.toString()?.trim() ?: continue
            // Rows whose key does not parse, or whose value is null, are dropped.
            val key: Any = (if (keyType == java.lang.Long::class.java) keyText.toLongOrNull() else keyText.toIntOrNull()) ?: continue
            val cell = entriesModel.getValueAt(row, 1) ?: continue
            // The old value at the same key sets the type; for maps other than params, a new key
            // borrows the type of the first existing value.
            val like = old?.get(key) ?: old?.values?.firstOrNull()?.takeIf { field.name != "params" }
            // An unedited cell still holds the original object and is kept as it is. Text
            // replacing an Int must parse as one, otherwise the old value at that key is kept, or
            // the row is dropped when there is none. A new param becomes an Int when its text
            // parses ("5" gives 5) and stays text otherwise ("abc").
            entries[key] = when {
                cell !is String -> cell
                like is String -> cell
                like != null -> cell.trim().toIntOrNull() ?: old?.get(key) ?: continue
                else -> cell.trim().toIntOrNull() ?: cell
            }
        }
        return entries
    }

    internal fun save() {
        val def = current ?: return
        // Commits a cell still being edited, so its text is in the model before it is read.
        fieldsTable.cellEditor?.stopCellEditing()
        entriesTable.cellEditor?.stopCellEditing()
        val fields = fields(def)
        for (row in 0 until fieldsModel.rowCount) {
            // Rows are matched to fields by name; a row with no matching field is skipped.
            val field = fields.find { it.name == fieldsModel.getValueAt(row, 0) } ?: continue
            val old = field.get(def)
            val value = parse(field, fieldsModel.getValueAt(row, 1)?.toString() ?: "", old)
            // An identity check against the sentinel: text that failed to parse leaves the field
            // unchanged.
            if (value !== INVALID) field.set(def, value)
        }
        fields.find { Map::class.java.isAssignableFrom(it.type) }?.let { field ->
            val entries = readEntries(field, field.get(def) as Map<*, *>?)
            // An empty table stores null rather than an empty map.
            field.set(def, entries.takeIf { it.isNotEmpty() })
        }
        AssetManager(CacheUtils.library, decoder, encoder).applySingleToCache(def, def.id)
        // Showing again re-renders the stored values, so text that was rejected reverts in the
        // table.
        show(def)
        list.repaint()
        Main.log("Definition Editor", "Saved ${label(def)} to index ${decoder.index}")
        JOptionPane.showMessageDialog(this, "Saved ${label(def)}")
    }

    private companion object {
        /**
         * A fresh object that no parsed value can be identical to, which tells "reject" apart from
         * a legitimate null.
         */
        val INVALID = Any()
    }
}
