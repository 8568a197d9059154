/*
 * Builds a Swing window for browsing and editing item definitions: a searchable list on the left
 * and a tabbed form on the right, with buttons that write to the shared cache library. Selecting a
 * row sets currentItem and fillFields copies its properties into text fields, checkboxes and two
 * key/value tables. The text fields and checkboxes sit in maps keyed by property name. Save runs
 * saveFields, which parses the widgets back into the same object and then calls writeItemToCache
 * to encode it into index 19; onUpdate and a list refresh follow only when that write returns
 * true. Add and Clone change only the in-memory list, while Add note, Remove and Load .dat write
 * to the cache at once. The TXT and .dat exports read the current object without touching the
 * cache.
 */
package core.cache.definition.editor

import app.Main
import app.settings.WindowManager
import app.theme.HoverButton
import app.ui.VirtualListModel
import app.ui.setupLiveSearchField

import core.buffer.write.BufferWriter
import core.buffer.write.Writer
import core.cache.AssetManager
import core.cache.DefinitionEncoder
import core.cache.cache
import core.cache.definition.data.ItemDefinition
import core.cache.definition.decoder.ItemDecoder
import core.cache.definition.encoder.ItemEncoder
import core.utils.CacheUtils
import core.utils.StringUtils
import core.utils.SwingUtils

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.DefaultListCellRenderer
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableModel

import tools.ModelExporter
import tools.ModelPacker

/**
 * items is the list shown in the left panel, and the Add, Add note and Load .dat handlers append
 * to it directly; onUpdate receives the edited definition after Save, and only after its cache
 * write returned true.
 */
class ItemEditor(
    private val items: MutableList<ItemDefinition>,
    private val onUpdate: (ItemDefinition) -> Unit,
) : JFrame() {

    /**
     * Handles single-item .dat export and import through the shared cache library, read at each
     * use as Save reads it, since opening another editor points it at a new library.
     */
    private val itemAssetManager get() = AssetManager<ItemDefinition>(
        CacheUtils.library,
        ItemDecoder.INSTANCE,
        object : DefinitionEncoder<ItemDefinition> {
            // The third argument is a freshly built default definition, the same one
            // writeItemToCache passes, so a .dat export encodes an item the same way Save does.
            override fun encode(writer: Writer, definition: ItemDefinition) {
                ItemEncoder.write(writer, definition, ItemDefinition())
            }
        },
    )
    /**
     * Filters the visible rows by name, ignoring case, or by a substring of the decimal id. For
     * example, the query "12" keeps ids 12, 120 and 312, along with any item whose name contains
     * "12".
     */
    val itemListModel = VirtualListModel(items) { item, query ->
        item.name.contains(query, ignoreCase = true) || item.id.toString().contains(query)
    }

    /**
     * Single selection is needed because each handler below reads one selectedValue and the form
     * shows one item at a time.
     */
    private var itemList = JList(itemListModel).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(
                list: JList<*>?,
                value: Any?,
                index: Int,
                isSelected: Boolean,
                cellHasFocus: Boolean
            ): Component {
                // The superclass call supplies the selection and focus colours; only the text is
                // replaced afterwards.
                val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                if (value is ItemDefinition) {
                    // Rows read as "id - name", for example "4151 - Abyssal whip"; values that are
                    // not definitions keep the default text.
                    text = "${value.id} - ${value.name}"
                }
                return component
            }
        }
    }

    private val tabs = JTabbedPane()
    /**
     * The text fields and checkboxes are held in maps keyed by definition property name, and
     * fillFields and saveFields look up by those keys. A key that no widget registered yields null
     * and is skipped through the safe calls, so renaming a key on one side only silently drops
     * that property from the form.
     */
    private val basicFields = HashMap<String, JTextField>()
    private val colorFields = HashMap<String, JTextField>()
    private val otherFields = HashMap<String, JTextField>()
    private val boolFields = HashMap<String, JCheckBox>()
    /**
     * Rows hold the param key, converted to Long by fillFields, and the decoded value object;
     * saveFields later compares the value cells against the old map to decide their type.
     */
    private val paramsTableModel = DefaultTableModel(arrayOf("Key", "Value"), 0)
    private val extrasTableModel = DefaultTableModel(arrayOf("Key", "Value"), 0)
    /**
     * Both tables edit their models in place; nothing reaches the definition until Save rebuilds
     * params and extras from the rows.
     */
    private val paramsTable = JTable(paramsTableModel)
    private val extrasTable = JTable(extrasTableModel)
    private val searchField = JTextField()
    /**
     * The definition the form currently shows. It is set by list selection, Add, Add note and Load
     * .dat, cleared by Remove, and read by Save, Export TXT and Export .dat, which do nothing
     * while it is null.
     */
    private var currentItem: ItemDefinition? = null

    /**
     * Property names offered as checkboxes in the TXT export dialog, in this order; each selected
     * name is passed to selectExportField, so a name there without a matching branch exports as
     * "null".
     */
    private var itemFields = arrayOf(
        "id", "name", "modelId", "cost", "stackable", "members", "stackIds", "stackAmounts", "options", "floorOptions",
        "exchangeable", "lendId", "spriteScale", "spritePitch", "spriteCameraRoll", "spriteTranslateX", "spriteTranslateY",
        "originalColours", "modifiedColours", "originalTextureColours", "modifiedTextureColours", "recolourPalette", "noteId",
        "notedTemplateId", "team", "ambience", "diffusion", "primaryMaleModel", "primaryFemaleModel", "multiStackSize",
        "secondaryMaleModel", "secondaryFemaleModel", "tertiaryMaleModel", "tertiaryFemaleModel", "primaryMaleDialogueHead",
        "secondaryMaleDialogueHead", "primaryFemaleDialogueHead", "secondaryFemaleDialogueHead", "spriteCameraYaw", "dummyItem",
        "floorScaleX", "floorScaleY", "floorScaleZ", "maleWieldX", "maleWieldY", "maleWieldZ", "femaleWieldX", "femaleWieldY",
        "femaleWieldZ", "primaryCursorOpcode", "primaryCursor", "secondaryCursorOpcode", "secondaryCursor",
        "primaryInterfaceCursorOpcode", "primaryInterfaceCursor", "secondaryInterfaceCursorOpcode",
        "secondaryInterfaceCursor", "pickSizeShift", "singleNoteId", "singleNoteTemplateId",
        "params", "extras"
    )

    /**
     * The frame is configured first, then the widgets are built, and only then is the list model
     * refreshed so the list has rows to show.
     */
    init {
        title = "Items configuration"
        defaultCloseOperation = DISPOSE_ON_CLOSE
        setSize(1024, 768)
        setLocationRelativeTo(null)
        layout = BorderLayout()
        // Registering JFrame
        WindowManager.register(this)

        // Calls the private init() method below, not this init block.
        init()
        loadItemList()
        SwingUtils.addEscapeKeyClose(this)
    }


    /**
     * Asks the decoder how many item definitions the current cache holds. The value is recomputed
     * on every read, and the !! throws if no cache is loaded.
     */
    private val newItemID: Int
        get() = ItemDecoder.INSTANCE.getItemDefinitionsSize(cache!!)

    /**
     * Same call as refreshItemList; used once when the frame is built.
     */
    private fun loadItemList() {
        itemListModel.refresh()
    }

    private fun init() {
        // Its preferred width of 250 is replaced by 320 near the end of init(), to match the split
        // pane divider.
        val leftPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Item list")
            preferredSize = Dimension(250, 600)
        }

        SwingUtils.setTextPrompt(searchField, "Search by name or id...")
        leftPanel.add(searchField, BorderLayout.NORTH)
        leftPanel.add(JScrollPane(itemList), BorderLayout.CENTER)

        val leftButtonPanel = JPanel(FlowLayout())
        val buttonAdd = HoverButton("Add").apply {
            toolTipText = "Add new item definition to cache"
            addActionListener {
                // The next id is one past the largest id in memory, and -1 is the fallback so an
                // empty list starts at 0. For example, with ids 0 to 9 the new item gets 10.
                // Nothing is written to the cache here; the item reaches the cache only when Save
                // is pressed while it is selected.
                val newId = (items.maxOfOrNull { it.id } ?: -1) + 1
                val newItem = ItemDefinition().apply { id = newId }
                items.add(newItem)
                itemListModel.addItem(newItem)
                // indexOf is -1 when the search filter hides the new row, and then the selection
                // and form are left as they were.
                val visibleIndex = itemListModel.indexOf(newItem)
                if (visibleIndex >= 0) {
                    itemList.selectedIndex = visibleIndex
                    currentItem = newItem
                    fillFields(newItem)
                    refreshItemList()
                    itemList.ensureIndexIsVisible(visibleIndex)
                }
                println("New Item $newId added.")
            }
        }


        // Unlike Add, this writes the new definition to the cache at once, encoded by
        // ItemEncoder.createNoteItem rather than by the regular writer.
        val buttonAddNote = HoverButton("Add note").apply {
            toolTipText = "Writes immediately to the cache a note template of item id."
            addActionListener {
                // A note needs a source item, so the handler stops when nothing is selected.
                val selected = itemList.selectedValue ?: return@addActionListener
                val newId = (items.maxOfOrNull { it.id } ?: -1) + 1
                val newItem = ItemDefinition().apply {
                    id = newId
                    // The note refers back to the selected item through noteId, and its template
                    // id is fixed here.
                    noteId = selected.id
                    notedTemplateId = 799
                }
                // The item joins the in-memory list before the cache write, so it stays in the
                // list even if the write below fails.
                items.add(newItem)

                val writer = BufferWriter(4096)
                ItemEncoder.createNoteItem(writer, newItem)
                val data = writer.toArray()
                // The id is split into 256 files per archive, the same as in writeItemToCache. For
                // example, id 1234 gives archive 1234 ushr 8 = 4 and file 1234 and 0xff = 210.
                val archiveId = newItem.id ushr 8
                val fileId = newItem.id and 0xff
                try {
                    // An empty encoding throws here and is caught below, so nothing is put into
                    // the cache and only the error log line is written.
                    require(data.isNotEmpty()) { "Item data is empty." }
                    CacheUtils.library.put(
                        19,
                        archiveId,
                        fileId,
                        data
                    )
                    // update follows every put and remove in this class.
                    CacheUtils.library.update()
                    // The refresh comes before indexOf, because items was changed directly and the
                    // model must pick the new row up before it can be found.
                    refreshItemList()
                    val index = itemListModel.indexOf(newItem)
                    if (index >= 0) {
                        itemList.selectedIndex = index
                        itemList.ensureIndexIsVisible(index)
                        currentItem = newItem
                        fillFields(newItem)
                    }
                    Main.log("Item Editor", "Note template saved to cache: ID=${newItem.id}, archiveId=$archiveId, fileId=$fileId, size=${data.size}")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Main.log("Item Editor", "Error saving ITEM ID=${newItem.id} to cache.")
                }
            }
        }

        val buttonDelete = HoverButton("Remove").apply {
            toolTipText = "Remove the item reference from the cache"
            addActionListener {
                // A null selection skips the confirmation and shows the "No item selected" message
                // instead.
                val item = itemList.selectedValue
                if (item != null) {
                    val confirmed = JOptionPane.showConfirmDialog(
                        this@ItemEditor,
                        "Delete item ${item.id} - ${item.name}?",
                        "Confirm",
                        JOptionPane.YES_NO_OPTION
                    )
                    if (confirmed == JOptionPane.YES_OPTION) {
                        // The in-memory list and the view drop the item before the cache call, so
                        // they stay changed even when the removal below throws and the handler
                        // returns early.
                        items.remove(item)
                        itemListModel.removeItem(item)
                        // With currentItem cleared, Save and both exports do nothing until another
                        // row is selected, even though the fields still show the removed item's
                        // text.
                        currentItem = null

                        // Same archive and file split as for writing, so the slot removed is the
                        // one Save would have filled for this id.
                        val archiveId = item.id ushr 8
                        val fileId = item.id and 0xff
                        try {
                            // A failure is shown in place of the message below.
                            CacheUtils.library.remove(19, archiveId, fileId)
                            CacheUtils.library.update()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            JOptionPane.showMessageDialog(this@ItemEditor, "Failed to delete item: ${ex.message}", "Error", JOptionPane.ERROR_MESSAGE)
                            return@addActionListener
                        }

                        // This point is reached only when remove and update finished without
                        // throwing.
                        JOptionPane.showMessageDialog(
                            this@ItemEditor,
                            "Item deleted successfully."
                        )
                        println("Item removed from cache: ID=${item.id}, archiveId=$archiveId, fileId=$fileId.")
                    }
                } else {
                    JOptionPane.showMessageDialog(
                        this@ItemEditor,
                        "No item selected to delete."
                    )
                }
            }
        }


        val buttonDuplicate = HoverButton("Clone").apply {
            toolTipText = "Clone selected item"
            addActionListener {
                val selected = itemList.selectedValue ?: return@addActionListener
                // The clone takes its id from the cache's definition count, not from max+1.
                // addItem puts it into items as well as the view.
                val clonedItem = (selected.clone() as ItemDefinition).apply {
                    // Clones the selected definition and gives the copy the id from newItemID.
                    id = newItemID
                }
                itemListModel.addItem(clonedItem)
                // The refresh comes before indexOf so the new row can be found; unlike Add, the
                // form is not refilled, so currentItem stays on the previous item.
                refreshItemList()

                val visibleIndex = itemListModel.indexOf(clonedItem)
                if (visibleIndex >= 0) {
                    itemList.selectedIndex = visibleIndex
                    itemList.ensureIndexIsVisible(visibleIndex)
                }
                // The message is shown only when a cache is loaded and its update returns true;
                // with no cache, or a false result, the clone stays in the list without any
                // message.
                if (cache?.update() == true) {
                    JOptionPane.showMessageDialog(
                        this@ItemEditor,
                        "ITEM ID: ${selected.id} duplicated with new ID: $newItemID. Remember to save these changes."
                    )
                    println("ITEM ID: ${selected.id} duplicated with new ID: $newItemID")
                }
            }
        }

        leftButtonPanel.add(buttonAdd)
        leftButtonPanel.add(buttonDelete)
        leftButtonPanel.add(buttonDuplicate)
        leftButtonPanel.add(buttonAddNote)
        leftPanel.add(leftButtonPanel, BorderLayout.SOUTH)

        val rightPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Fields")
        }

        // Call order sets tab order: Definitions first, then Params & Extras.
        definitionTab()
        createParamsExtrasTab()
        rightPanel.add(tabs, BorderLayout.CENTER)

        val rightButtonPanel = JPanel(FlowLayout(FlowLayout.CENTER))
        val buttonTXTPrint = HoverButton("Export TXT").apply {
            addActionListener {
                // Opens the field picker for the shown item; with no item shown the click does
                // nothing.
                currentItem?.let { showCheckboxesToExport(it) }
            }
            toolTipText = "Export definitions to txt file"
        }

        val buttonSave = HoverButton("Save").apply {
            toolTipText = "Save Item definition to cache"
            addActionListener {
                // saveFields first copies the widget values into this same object and then writes
                // it. A false result comes from the cache write, and the object keeps the edited
                // values even then.
                currentItem?.let { it ->
                    if (!saveFields(it)) {
                        JOptionPane.showMessageDialog(this@ItemEditor, "Error saving ITEM ID ${it.id}.", "Error", JOptionPane.ERROR_MESSAGE)
                        return@addActionListener
                    }
                    // onUpdate and the refresh run only after a successful write; the refresh lets
                    // the list show a changed name or id.
                    onUpdate(it)
                    refreshItemList()
                    JOptionPane.showMessageDialog(this@ItemEditor,
                        "ITEM saved: ID ${currentItem?.id} - ${currentItem?.name}")
                }
            }
        }

        // The shared library when the editor is built. The model tools receive only its path.
        val library = CacheUtils.library

        val buttonPackModel = HoverButton("Add model").apply {
            addActionListener {
                // The packer and the exporter each get only the library path captured when the
                // editor was built, and they open as separate windows.
                ModelPacker(library.path).isVisible = true
            }
        }

        val buttonDumpModel = HoverButton("Dump model").apply {
            addActionListener {
                ModelExporter(library.path).isVisible = true
            }
        }

        val buttonExportDat = HoverButton("Export .dat").apply {
            addActionListener {
                // Exports the shown definition; nothing happens while no item is shown.
                val item = currentItem ?: return@addActionListener
                val chooser = JFileChooser().apply {
                    dialogTitle = "Export Item to .dat"
                    // The suggested file name carries the item id, for example item_4151.dat.
                    selectedFile = File("item_${item.id}.dat")
                }
                // Inside the button's apply block this call resolves to the editor frame, so it
                // re-centres the editor window before the chooser opens without a parent.
                setLocationRelativeTo(null)
                if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    val file = chooser.selectedFile
                    // itemAssetManager is a getter, so this builds a new AssetManager bound to the
                    // library as it is at the moment of the click.
                    itemAssetManager.exportSingleToDat(item, file)
                    Main.log("Item Editor", "Exported item ${item.id} to DAT")
                }
            }
        }

        // Loading takes four steps: decode the file, ask for an id, write to the cache under that
        // id, then add the item to the list and show it.
        val buttonLoadDat = HoverButton("Load .dat").apply {
            addActionListener {
                val chooser = JFileChooser().apply { dialogTitle = "Load Item from .dat" }
                setLocationRelativeTo(null)
                if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    val file = chooser.selectedFile
                    // A decode failure shows the exception message and stops before any id is
                    // asked for or anything is written.
                    val loadedItem: ItemDefinition = try {
                        itemAssetManager.importSingleFromDat(file)
                    } catch (ex: Exception) {
                        JOptionPane.showMessageDialog(null, "Failed to load item from DAT: ${ex.message}", "Error", JOptionPane.ERROR_MESSAGE)
                        return@addActionListener
                    }

                    // Cancelling the prompt returns null and ends the handler with nothing
                    // written.
                    val inputId = JOptionPane.showInputDialog(null, "Enter the item ID to assign:", "Load Item ID", JOptionPane.QUESTION_MESSAGE)
                        ?: return@addActionListener

                    // Text that is not a whole number, such as "abc" or an empty entry, shows an
                    // error and stops before the cache is touched.
                    val newId = inputId.toIntOrNull() ?: run {
                        JOptionPane.showMessageDialog(null, "Invalid ID entered!", "Error", JOptionPane.ERROR_MESSAGE)
                        return@addActionListener
                    }

                    // The id is set on the object and also passed to the asset manager, so the
                    // decoded definition and its cache slot agree.
                    loadedItem.id = newId
                    itemAssetManager.applySingleToCache(loadedItem, newId)

                    // The item is appended to items directly and the refresh that follows makes
                    // the model show it; an existing entry with the same id stays in the list.
                    items.add(loadedItem)
                    refreshItemList()
                    val index = itemListModel.indexOf(loadedItem)
                    if (index >= 0) {
                        itemList.selectedIndex = index
                        itemList.ensureIndexIsVisible(index)
                        currentItem = loadedItem
                        fillFields(loadedItem)
                    }
                    Main.log("Item Editor", "Loaded item from DAT into cache (ID=${loadedItem.id})")
                }
            }
        }

        rightButtonPanel.add(buttonSave)
        rightButtonPanel.add(buttonPackModel)
        rightButtonPanel.add(buttonDumpModel)
        rightButtonPanel.add(buttonTXTPrint)
        rightButtonPanel.add(buttonLoadDat)
        rightButtonPanel.add(buttonExportDat)
        rightPanel.add(rightButtonPanel, BorderLayout.SOUTH)

        // Overrides the 250 set at the start so the panel width matches the divider location of
        // 320.
        leftPanel.preferredSize = Dimension(320, 600)
        val splitPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel).apply {
            dividerSize = 8
            isOneTouchExpandable = true
            // When the window is resized, 20 percent of the extra width goes to the list and 80
            // percent to the form.
            resizeWeight = 0.2
            dividerLocation = 320
            border = BorderFactory.createEmptyBorder()
        }

        add(splitPane, BorderLayout.CENTER)
        // Links typing in the search field to the model's filter.
        setupLiveSearchField(searchField , itemListModel)
        // Events with valueIsAdjusting set are skipped so the form is filled once per selection
        // change; a null selection leaves the fields as they were.
        itemList.addListSelectionListener {
            if (!it.valueIsAdjusting) {
                currentItem = itemList.selectedValue
                currentItem?.let { item -> fillFields(item) }
            }
        }
    }

    /**
     * Builds the scrollable Definitions form. Each addField call places a labelled field on the
     * next row and registers it in the given map under its key, and row++ keeps the rows in call
     * order.
     */
    private fun definitionTab() {
        val p = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            insets = Insets(4, 4, 4, 4)
            weightx = 1.0
        }
        var row = 0

        SwingUtils.addField(p, c, "ID", "id", row++, basicFields)
        // The ID field starts disabled; fillFields enables it once an item is shown.
        basicFields["id"]?.isEnabled = false
        SwingUtils.addField(p, c, "Name", "name", row++, basicFields)
        SwingUtils.addField(p, c, "Shop value", "cost", row++, basicFields)
        SwingUtils.addField(p, c, "Stack IDs", "stackIds", row++, basicFields)
        SwingUtils.addField(p, c, "Stack amounts", "stackAmounts", row++, basicFields)
        SwingUtils.addField(p, c, "Noted ID", "noteId", row++, otherFields)
        SwingUtils.addField(p, c, "Lend ID", "lendId", row++, otherFields)
        SwingUtils.addField(p, c, "Single Note ID", "singleNoteId", row++, otherFields)
        // Checkbox grid of 2 rows by 3 columns. The three template boxes reflect only whether the
        // template id is -1.
        val checkboxPanel = JPanel(GridLayout(2, 3, 5, 0)).apply {
            boolFields["members"] = JCheckBox("Members")
            add(boolFields["members"])
            boolFields["exchangeable"] = JCheckBox("Unnoted")
            add(boolFields["exchangeable"])
            boolFields["stackable"] = JCheckBox("Stackable")
            add(boolFields["stackable"])
            boolFields["notedTemplateId"] = JCheckBox("Noted Template")
            add(boolFields["notedTemplateId"])
            boolFields["lendTemplateId"] = JCheckBox("Lend Template")
            add(boolFields["lendTemplateId"])
            boolFields["singleNoteTemplateId"] = JCheckBox("Single Note Template")
            add(boolFields["singleNoteTemplateId"])
        }
        // The grid spans both columns of the form, and gridy takes its own row so the next
        // addField lands below it.
        c.apply { gridy = row++; gridx = 0; gridwidth = 2; fill = GridBagConstraints.HORIZONTAL }
        p.add(checkboxPanel, c)
        SwingUtils.addField(p, c, "Multi-stack size", "multiStackSize", row++, otherFields)
        SwingUtils.addField(p, c, "Inventory options", "options", row++, basicFields)
        SwingUtils.addField(p, c, "Ground options", "floorOptions", row++, basicFields)
        // These two keys exist only in colorFields; fillFields and saveFields map them to
        // changedModelColors and changedTextureColors.
        SwingUtils.addField(p, c, "Changed colors", "changedColours", row++, colorFields)
        SwingUtils.addField(p, c, "Changed texture colors", "changedTextureColours", row++, colorFields)
        SwingUtils.addField(p, c, "Inventory model", "modelId", row++, basicFields)
        SwingUtils.addField(p, c, "Floor scale X", "floorScaleX", row++, otherFields)
        SwingUtils.addField(p, c, "Floor scale Y", "floorScaleY", row++, otherFields)
        SwingUtils.addField(p, c, "Floor scale Z", "floorScaleZ", row++, otherFields)
        SwingUtils.addField(p, c, "Sprite scale", "spriteScale", row++, otherFields)
        SwingUtils.addField(p, c, "Sprite pitch", "spritePitch", row++, otherFields)
        SwingUtils.addField(p, c, "Sprite roll", "spriteCameraRoll", row++, otherFields)
        SwingUtils.addField(p, c, "Sprite yaw", "spriteCameraYaw", row++, otherFields)
        SwingUtils.addField(p, c, "Sprite X", "spriteTranslateX", row++, otherFields)
        SwingUtils.addField(p, c, "Sprite Y", "spriteTranslateY", row++, otherFields)

        // Three-column grid: the row label, then the male field, then the female field, with a
        // bold header on the first row.
        val modelsPanel = JPanel(GridBagLayout())
        val m = GridBagConstraints().apply { insets = Insets(4, 8, 4, 8); anchor = GridBagConstraints.WEST }
        var innerRow = 0
        m.apply { gridy = innerRow; gridx = 0; weightx = 0.0; fill = GridBagConstraints.NONE }
        modelsPanel.add(JLabel(""), m)
        m.apply { gridx = 1; weightx = 0.5; fill = GridBagConstraints.HORIZONTAL }
        modelsPanel.add(JLabel("<html><b>MALE</b></html>", SwingConstants.LEFT), m)
        m.apply { gridx = 2 }
        modelsPanel.add(JLabel("<html><b>FEMALE</b></html>", SwingConstants.LEFT), m)
        innerRow++
        val pairedFields = listOf(
            "Primary Dialogue Head" to ("primaryMaleDialogueHead" to "primaryFemaleDialogueHead"),
            "Secondary Dialogue Head" to ("secondaryMaleDialogueHead" to "secondaryFemaleDialogueHead"),
            "Primary Model" to ("primaryMaleModel" to "primaryFemaleModel"),
            "Secondary Model" to ("secondaryMaleModel" to "secondaryFemaleModel"),
            "Tertiary Model" to ("tertiaryMaleModel" to "tertiaryFemaleModel"),
            "Wield X" to ("maleWieldX" to "femaleWieldX"),
            "Wield Y" to ("maleWieldY" to "femaleWieldY"),
            "Wield Z" to ("maleWieldZ" to "femaleWieldZ")
        )
        // Preferred width, in columns, of each male and female text field.
        val FIELD_COLUMNS = 16

        // Each pair adds one row and registers both fields in otherFields under their property
        // names, so fillFields and saveFields reach them like any other field.
        for ((labelText, fieldKeys) in pairedFields) {
            m.apply { gridy = innerRow }
            val lbl = JLabel(labelText).apply { horizontalAlignment = SwingConstants.LEFT }
            // Each cell uses a copy, so the per-cell gridx, weight and fill do not stay in m for
            // the next iteration; m keeps only gridy, the insets and the anchor.
            modelsPanel.add(lbl, (m.clone() as GridBagConstraints).apply { gridx = 0; weightx = 0.0; fill = GridBagConstraints.NONE })
            val maleField = JTextField(FIELD_COLUMNS).also { otherFields[fieldKeys.first] = it }
            modelsPanel.add(maleField, (m.clone() as GridBagConstraints).apply { gridx = 1; weightx = 0.5; fill = GridBagConstraints.HORIZONTAL })
            val femaleField = JTextField(FIELD_COLUMNS).also { otherFields[fieldKeys.second] = it }
            modelsPanel.add(femaleField, (m.clone() as GridBagConstraints).apply { gridx = 2; weightx = 0.5; fill = GridBagConstraints.HORIZONTAL })
            innerRow++
        }
        // The glue fills the last row and takes up any extra height, keeping the rows packed at
        // the top.
        modelsPanel.add(Box.createVerticalGlue(), (m.clone() as GridBagConstraints).apply { gridy = innerRow; gridx = 0; gridwidth = 3; weighty = 1.0; fill = GridBagConstraints.VERTICAL })
        // The models panel takes its own form row and spans to the last column.
        c.gridy = row++; c.fill = GridBagConstraints.HORIZONTAL; c.gridwidth = GridBagConstraints.REMAINDER
        p.add(modelsPanel, c)
        SwingUtils.addField(p, c, "Primary cursor inter", "primaryCursorOpcode", row++, otherFields)
        SwingUtils.addField(p, c, "Primary cursor", "primaryCursor", row++, otherFields)
        SwingUtils.addField(p, c, "Secondary cursor inter", "secondaryCursorOpcode", row++, otherFields)
        SwingUtils.addField(p, c, "Secondary cursor", "secondaryCursor", row++, otherFields)
        SwingUtils.addField(p, c, "Primary iface cursor inter", "primaryInterfaceCursorOpcode", row++, otherFields)
        SwingUtils.addField(p, c, "Primary iface cursor", "primaryInterfaceCursor", row++, otherFields)
        SwingUtils.addField(p, c, "Secondary iface cursor inter", "secondaryInterfaceCursorOpcode", row++, otherFields)
        SwingUtils.addField(p, c, "Secondary iface cursor", "secondaryInterfaceCursor", row++, otherFields)
        SwingUtils.addField(p, c, "Team", "team", row++, otherFields)
        SwingUtils.addField(p, c, "Ambient sound", "ambience", row++, otherFields)
        SwingUtils.addField(p, c, "Diffusion level", "diffusion", row++, otherFields)
        SwingUtils.addField(p, c, "Pick size shift", "pickSizeShift", row++, otherFields)
        SwingUtils.addField(p, c, "Dummy item ID", "dummyItem", row++, otherFields)
        // With horizontal scrolling off, the form follows the tab's width; the unit increments set
        // how far one scroll step moves.
        JScrollPane(p).apply {
            verticalScrollBar.unitIncrement = 18
            horizontalScrollBar.unitIncrement = 31
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            tabs.addTab("Definitions", this)
        }
    }



    /**
     * Builds two key/value tables split top and bottom. Their buttons edit only the table models;
     * saveFields copies the rows into params and extras when Save is pressed.
     */
    private fun createParamsExtrasTab() {
        val panel = JPanel(BorderLayout())
        val split = JSplitPane(JSplitPane.VERTICAL_SPLIT)

        val paramPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Params")
            add(JScrollPane(paramsTable), BorderLayout.CENTER)
        }
        val paramBtnPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(HoverButton("Add").apply {
                addActionListener {
                    // A new row has empty cells; at save time an empty key fails the Long parse,
                    // so an unedited params row is dropped.
                    paramsTableModel.addRow(arrayOf("", ""))
                }
            })
            add(HoverButton("Remove").apply {
                addActionListener {
                    val row = paramsTable.selectedRow
                    // Remove acts only on a selected row; selectedRow is -1 when none is selected.
                    if (row >= 0) paramsTableModel.removeRow(row)
                }
            })
            add(HoverButton("Edit").apply {
                addActionListener {
                    val row = paramsTable.selectedRow
                    if (row >= 0) {
                        // Null cells open as empty text. showEditDialog returns null on cancel or
                        // a blank key, leaving the row unchanged; on OK both cells become Strings,
                        // which matters for the typing rule in saveFields.
                        val key = paramsTableModel.getValueAt(row, 0)?.toString() ?: ""
                        val value = paramsTableModel.getValueAt(row, 1)?.toString() ?: ""
                        val result = showEditDialog(key, value)
                        if (result != null) {
                            paramsTableModel.setValueAt(result.first, row, 0)
                            paramsTableModel.setValueAt(result.second, row, 1)
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, "Select a row to edit.")
                    }
                }
            })

            add(HoverButton("Examples").apply {
                toolTipText = "Show useful example param values"
                addActionListener {
                    showExampleScriptsDialog()
                }
            })

        }
        paramPanel.add(paramBtnPanel, BorderLayout.SOUTH)

        val extrasPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createTitledBorder("Extras")
            add(JScrollPane(extrasTable), BorderLayout.CENTER)
        }
        val extrasBtnPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(HoverButton("Add").apply {
                addActionListener {
                    // Unlike params, an unedited extras row keeps its empty key and value, because
                    // saveFields only skips null cells there.
                    extrasTableModel.addRow(arrayOf("", ""))
                }
            })
            add(HoverButton("Remove").apply {
                addActionListener {
                    val row = extrasTable.selectedRow
                    if (row >= 0) extrasTableModel.removeRow(row)
                }
            })
            add(HoverButton("Edit").apply {
                addActionListener {
                    // Same edit flow as for params, but extras are stored as text at save time, so
                    // no type is restored.
                    val row = extrasTable.selectedRow
                    if (row >= 0) {
                        val key = extrasTableModel.getValueAt(row, 0)?.toString() ?: ""
                        val value = extrasTableModel.getValueAt(row, 1)?.toString() ?: ""
                        val result = showEditDialog(key, value)
                        if (result != null) {
                            extrasTableModel.setValueAt(result.first, row, 0)
                            extrasTableModel.setValueAt(result.second, row, 1)
                        }
                    } else {
                        JOptionPane.showMessageDialog(null, "Select a row to edit.")
                    }
                }
            })
        }
        extrasPanel.add(extrasBtnPanel, BorderLayout.SOUTH)

        split.topComponent = paramPanel
        split.bottomComponent = extrasPanel
        // The two tables share extra height equally.
        split.resizeWeight = 0.5
        panel.add(split, BorderLayout.CENTER)
        tabs.addTab("Params & Extras", panel)
    }


    /**
     * Copies every shown property into its widget; keys missing from the maps are skipped. Both
     * tables are emptied and rebuilt, so rows from the previous item never carry over.
     */
    private fun fillFields(item: ItemDefinition) {
        basicFields["id"]?.text = item.id.toString()
        // Once enabled, an edited ID is read back by saveFields, so Save writes the definition
        // under the new id's archive and file.
        basicFields["id"]?.isEnabled = true
        basicFields["name"]?.text = item.name
        basicFields["cost"]?.text = item.cost.toString()
        // stackable is stored as an int; any nonzero value checks the box.
        boolFields["stackable"]?.isSelected = item.stackable != 0
        basicFields["stackIds"]?.text = StringUtils.intArrayToString(item.stackIds)
        basicFields["stackAmounts"]?.text = StringUtils.intArrayToString(item.stackAmounts)
        basicFields["options"]?.text = StringUtils.optionsToString(item.options)
        basicFields["floorOptions"]?.text = StringUtils.optionsToString(item.floorOptions)
        colorFields["changedColours"]?.text = item.changedModelColors
        colorFields["changedTextureColours"]?.text = item.changedTextureColors
        // The model id is shown as its low 16 bits. For example, -1 shows as 65535 and 70000 shows
        // as 4464.
        basicFields["modelId"]?.text = (item.modelId and 0xFFFF).toString()
        otherFields["floorScaleX"]?.text = item.floorScaleX.toString()
        otherFields["floorScaleY"]?.text = item.floorScaleY.toString()
        otherFields["floorScaleZ"]?.text = item.floorScaleZ.toString()
        otherFields["spriteScale"]?.text = item.spriteScale.toString()
        otherFields["spritePitch"]?.text = item.spritePitch.toString()
        otherFields["spriteCameraRoll"]?.text = item.spriteCameraRoll.toString()
        otherFields["spriteCameraYaw"]?.text = item.spriteCameraYaw.toString()
        otherFields["spriteTranslateX"]?.text = item.spriteTranslateX.toString()
        otherFields["spriteTranslateY"]?.text = item.spriteTranslateY.toString()
        otherFields["primaryMaleModel"]?.text = item.primaryMaleModel.toString()
        otherFields["secondaryMaleModel"]?.text = item.secondaryMaleModel.toString()
        otherFields["tertiaryMaleModel"]?.text = item.tertiaryMaleModel.toString()
        otherFields["primaryFemaleModel"]?.text = item.primaryFemaleModel.toString()
        otherFields["secondaryFemaleModel"]?.text = item.secondaryFemaleModel.toString()
        otherFields["tertiaryFemaleModel"]?.text = item.tertiaryFemaleModel.toString()
        // Dialogue heads keep -1 as "-1" and show any other value masked to 16 bits;
        // parseUnsigned16 reads them back.
        otherFields["primaryMaleDialogueHead"]?.text = displayUnsigned16(item.primaryMaleDialogueHead)
        otherFields["secondaryMaleDialogueHead"]?.text = displayUnsigned16(item.secondaryMaleDialogueHead)
        otherFields["primaryFemaleDialogueHead"]?.text = displayUnsigned16(item.primaryFemaleDialogueHead)
        otherFields["secondaryFemaleDialogueHead"]?.text = displayUnsigned16(item.secondaryFemaleDialogueHead)
        otherFields["maleWieldX"]?.text = item.maleWieldX.toString()
        otherFields["maleWieldY"]?.text = item.maleWieldY.toString()
        otherFields["maleWieldZ"]?.text = item.maleWieldZ.toString()
        otherFields["femaleWieldX"]?.text = item.femaleWieldX.toString()
        otherFields["femaleWieldY"]?.text = item.femaleWieldY.toString()
        otherFields["femaleWieldZ"]?.text = item.femaleWieldZ.toString()
        otherFields["noteId"]?.text = item.noteId.toString()
        otherFields["lendId"]?.text = item.lendId.toString()
        otherFields["singleNoteId"]?.text = item.singleNoteId.toString()
        otherFields["primaryCursorOpcode"]?.text = item.primaryCursorOpcode.toString()
        otherFields["primaryCursor"]?.text = item.primaryCursor.toString()
        otherFields["secondaryCursorOpcode"]?.text = item.secondaryCursorOpcode.toString()
        otherFields["secondaryCursor"]?.text = item.secondaryCursor.toString()
        otherFields["primaryInterfaceCursorOpcode"]?.text = item.primaryInterfaceCursorOpcode.toString()
        otherFields["primaryInterfaceCursor"]?.text = item.primaryInterfaceCursor.toString()
        otherFields["secondaryInterfaceCursorOpcode"]?.text = item.secondaryInterfaceCursorOpcode.toString()
        otherFields["secondaryInterfaceCursor"]?.text = item.secondaryInterfaceCursor.toString()
        otherFields["multiStackSize"]?.text = item.multiStackSize.toString()
        otherFields["dummyItem"]?.text = item.dummyItem.toString()
        otherFields["pickSizeShift"]?.text = item.pickSizeShift.toString()
        otherFields["team"]?.text = item.team.toString()
        otherFields["ambience"]?.text = item.ambience.toString()
        otherFields["diffusion"]?.text = item.diffusion.toString()
        boolFields["members"]?.isSelected = item.members
        boolFields["exchangeable"]?.isSelected = item.exchangeable
        // Each template box is checked when its id is anything but -1.
        boolFields["notedTemplateId"]?.isSelected = item.notedTemplateId != -1
        boolFields["lendTemplateId"]?.isSelected = item.lendTemplateId != -1
        boolFields["singleNoteTemplateId"]?.isSelected = item.singleNoteTemplateId != -1
        // Setting the row count to 0 clears the table before the new rows are added.
        paramsTableModel.rowCount = 0
        item.params?.forEach { (k, v) ->
            paramsTableModel.addRow(arrayOf(k.toLong(), v))
        }
        extrasTableModel.rowCount = 0
        // Extras keys and values are shown as they are.
        item.extras?.forEach { (k, v) ->
            extrasTableModel.addRow(arrayOf(k, v))
        }
    }

    /** Returns whether the item was written to the cache. */
    private fun saveFields(item: ItemDefinition): Boolean {
        // Each numeric field falls back to the current value when its text is blank or not a whole
        // number. For example, a cost of "12a" keeps the previous cost.
        item.id = basicFields["id"]?.text?.toIntOrNull() ?: item.id
        // The name is trimmed; a blank name or the text "null" in any case keeps the old name.
        item.name = basicFields["name"]?.text?.trim()?.takeIf { it.isNotBlank() && it.lowercase() != "null" } ?: item.name
        item.modelId = basicFields["modelId"]?.text?.toIntOrNull() ?: item.modelId
        item.cost = basicFields["cost"]?.text?.toIntOrNull() ?: item.cost
        // The checkbox becomes 1 or 0, so any earlier nonzero value other than 1 is written back
        // as 1.
        item.stackable = if (boolFields["stackable"]?.isSelected == true) 1 else 0
        // When parseIntArray returns null the array stays as it was.
        item.stackIds = StringUtils.parseIntArray(basicFields["stackIds"]?.text) ?: item.stackIds
        item.stackAmounts = StringUtils.parseIntArray(basicFields["stackAmounts"]?.text) ?: item.stackAmounts

        item.options = StringUtils.parseOptions(basicFields["options"]?.text) ?: item.options
        item.floorOptions = StringUtils.parseOptions(basicFields["floorOptions"]?.text) ?: item.floorOptions
        item.noteId = otherFields["noteId"]?.text?.toIntOrNull() ?: item.noteId
        item.lendId = otherFields["lendId"]?.text?.toIntOrNull() ?: item.lendId
        item.singleNoteId = otherFields["singleNoteId"]?.text?.toIntOrNull() ?: item.singleNoteId
        item.multiStackSize = otherFields["multiStackSize"]?.text?.toIntOrNull() ?: item.multiStackSize
        item.spriteScale = otherFields["spriteScale"]?.text?.toIntOrNull() ?: item.spriteScale
        item.spritePitch = otherFields["spritePitch"]?.text?.toIntOrNull() ?: item.spritePitch
        item.spriteCameraRoll = otherFields["spriteCameraRoll"]?.text?.toIntOrNull() ?: item.spriteCameraRoll
        item.spriteCameraYaw = otherFields["spriteCameraYaw"]?.text?.toIntOrNull() ?: item.spriteCameraYaw
        item.spriteTranslateX = otherFields["spriteTranslateX"]?.text?.toIntOrNull() ?: item.spriteTranslateX
        item.spriteTranslateY = otherFields["spriteTranslateY"]?.text?.toIntOrNull() ?: item.spriteTranslateY
        item.primaryMaleModel = otherFields["primaryMaleModel"]?.text?.toIntOrNull() ?: item.primaryMaleModel
        item.secondaryMaleModel = otherFields["secondaryMaleModel"]?.text?.toIntOrNull() ?: item.secondaryMaleModel
        item.tertiaryMaleModel = otherFields["tertiaryMaleModel"]?.text?.toIntOrNull() ?: item.tertiaryMaleModel
        item.primaryFemaleModel = otherFields["primaryFemaleModel"]?.text?.toIntOrNull() ?: item.primaryFemaleModel
        item.secondaryFemaleModel = otherFields["secondaryFemaleModel"]?.text?.toIntOrNull() ?: item.secondaryFemaleModel
        item.tertiaryFemaleModel = otherFields["tertiaryFemaleModel"]?.text?.toIntOrNull() ?: item.tertiaryFemaleModel
        // Dialogue heads have no fallback: empty or non-numeric text becomes -1, and "-1" shown by
        // fillFields reads back as -1.
        item.primaryMaleDialogueHead = parseUnsigned16(otherFields["primaryMaleDialogueHead"]?.text)
        item.secondaryMaleDialogueHead = parseUnsigned16(otherFields["secondaryMaleDialogueHead"]?.text)
        item.primaryFemaleDialogueHead = parseUnsigned16(otherFields["primaryFemaleDialogueHead"]?.text)
        item.secondaryFemaleDialogueHead = parseUnsigned16(otherFields["secondaryFemaleDialogueHead"]?.text)
        item.floorScaleX = otherFields["floorScaleX"]?.text?.toIntOrNull() ?: item.floorScaleX
        item.floorScaleY = otherFields["floorScaleY"]?.text?.toIntOrNull() ?: item.floorScaleY
        item.floorScaleZ = otherFields["floorScaleZ"]?.text?.toIntOrNull() ?: item.floorScaleZ
        item.maleWieldX = otherFields["maleWieldX"]?.text?.toIntOrNull() ?: item.maleWieldX
        item.maleWieldY = otherFields["maleWieldY"]?.text?.toIntOrNull() ?: item.maleWieldY
        item.maleWieldZ = otherFields["maleWieldZ"]?.text?.toIntOrNull() ?: item.maleWieldZ
        item.femaleWieldX = otherFields["femaleWieldX"]?.text?.toIntOrNull() ?: item.femaleWieldX
        item.femaleWieldY = otherFields["femaleWieldY"]?.text?.toIntOrNull() ?: item.femaleWieldY
        item.femaleWieldZ = otherFields["femaleWieldZ"]?.text?.toIntOrNull() ?: item.femaleWieldZ
        item.primaryCursorOpcode = otherFields["primaryCursorOpcode"]?.text?.toIntOrNull() ?: item.primaryCursorOpcode
        item.primaryCursor = otherFields["primaryCursor"]?.text?.toIntOrNull() ?: item.primaryCursor
        item.secondaryCursorOpcode = otherFields["secondaryCursorOpcode"]?.text?.toIntOrNull() ?: item.secondaryCursorOpcode
        item.secondaryCursor = otherFields["secondaryCursor"]?.text?.toIntOrNull() ?: item.secondaryCursor
        item.primaryInterfaceCursorOpcode = otherFields["primaryInterfaceCursorOpcode"]?.text?.toIntOrNull() ?: item.primaryInterfaceCursorOpcode
        item.primaryInterfaceCursor = otherFields["primaryInterfaceCursor"]?.text?.toIntOrNull() ?: item.primaryInterfaceCursor
        item.secondaryInterfaceCursorOpcode = otherFields["secondaryInterfaceCursorOpcode"]?.text?.toIntOrNull() ?: item.secondaryInterfaceCursorOpcode
        item.secondaryInterfaceCursor = otherFields["secondaryInterfaceCursor"]?.text?.toIntOrNull() ?: item.secondaryInterfaceCursor
        item.team = otherFields["team"]?.text?.toIntOrNull() ?: item.team
        item.ambience = otherFields["ambience"]?.text?.toIntOrNull() ?: item.ambience
        item.diffusion = otherFields["diffusion"]?.text?.toIntOrNull() ?: item.diffusion
        item.pickSizeShift = otherFields["pickSizeShift"]?.text?.toIntOrNull() ?: item.pickSizeShift
        item.dummyItem = otherFields["dummyItem"]?.text?.toIntOrNull() ?: item.dummyItem
        // The checkbox is always registered, so the fallback is not reached and the current state
        // is stored.
        item.members = boolFields["members"]?.isSelected ?: item.members
        item.exchangeable = boolFields["exchangeable"]?.isSelected ?: item.exchangeable
        // A checked box keeps the current template id and an unchecked box sets -1, so checking
        // the box on an item whose id is -1 still leaves -1.
        item.notedTemplateId = if (boolFields["notedTemplateId"]?.isSelected == true) item.notedTemplateId else -1
        item.lendTemplateId = if (boolFields["lendTemplateId"]?.isSelected == true) item.lendTemplateId else -1
        item.singleNoteTemplateId = if (boolFields["singleNoteTemplateId"]?.isSelected == true) item.singleNoteTemplateId else -1
        // The colour texts are stored as typed, including empty text; null is stored only if the
        // field is not registered.
        item.changedModelColors = colorFields["changedColours"]?.text
        item.changedTextureColors = colorFields["changedTextureColours"]?.text
        // The old map is kept before the replacement so the loop can tell untouched cells from
        // edited ones.
        val oldParams = item.params
        item.params = hashMapOf()
        val rowCount = paramsTableModel.rowCount
        for (i in 0 until rowCount) {
            // Keys must parse as Long, or the row is skipped, as is a row with a null value.
            // Untouched rows keep their decoded type, while text typed or changed through Edit or
            // Add is stored as an int when it is a whole number, else as a string. An Int 5 that
            // is edited to "77" therefore comes back as the Int 77.
            val key = paramsTableModel.getValueAt(i, 0)?.toString()?.toLongOrNull() ?: continue
            val cell = paramsTableModel.getValueAt(i, 1) ?: continue
            val value = if (cell is String && cell != oldParams?.get(key)) cell.trim().toIntOrNull() ?: cell else cell
            item.params?.set(key, value)
        }
        // Extras are rewritten only when the decoded map is mutable. Otherwise, including when
        // extras is null, table edits are ignored. Values are stored as Strings.
        if (item.extras is MutableMap<*, *>) {
            val extrasMap = item.extras as MutableMap<String, Any>
            extrasMap.clear()
            val rows = extrasTableModel.rowCount
            for (i in 0 until rows) {
                val k = extrasTableModel.getValueAt(i, 0)?.toString() ?: continue
                val v = extrasTableModel.getValueAt(i, 1)?.toString() ?: continue
                extrasMap[k] = v
            }
        }
        // The result is the cache write alone; every property above has already been set on the
        // object even if this returns false.
        return writeItemToCache(item)
    }

    private fun writeItemToCache(item: ItemDefinition): Boolean {
        // An id of -1 is refused before encoding, and false is returned without a log line.
        if (item.id == -1) return false
        val writer = BufferWriter(4096)
        // Encodes with a fresh default definition as the third argument, the same as the .dat
        // encoder.
        ItemEncoder.write(writer, item, ItemDefinition())
        val data = writer.toArray()
        // Items live in index 19, 256 files per archive
        val archiveId = item.id ushr 8
        val fileId = item.id and 0xff

        try {
            // An empty encoding is raised as an exception and handled by the catch below, so the
            // cache is left untouched, the error is logged and false is returned.
            require(data.isNotEmpty()) { "Item data is empty." }
            // A put or update exception is caught below, so the caller gets false instead of an
            // exception.
            CacheUtils.library.put(19, archiveId, fileId, data)
            CacheUtils.library.update()
            Main.log("Item Editor", "ITEM saved to cache: ID=${item.id}, archiveId=$archiveId, fileId=$fileId, size=${data.size}")
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            Main.log("Item Editor","Error saving ITEM (ID=${item.id}) to cache.")
            return false
        }
    }

    /**
     * Shows StringUtils.scripts in a read-only three-column table inside a message dialog; it is
     * only for reading and changes no table here.
     */
    private fun showExampleScriptsDialog() {
        val columnNames = arrayOf("Key", "Value", "Description")
        val exampleData = StringUtils.scripts

        val tableModel = object : DefaultTableModel(exampleData, columnNames) {
            // Every cell is locked, so the dialog only shows values.
            override fun isCellEditable(row: Int, column: Int): Boolean = false
        }
        val table = JTable(tableModel).apply {
            autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
            tableHeader.reorderingAllowed = false
            tableHeader.resizingAllowed = false
        }

        val scrollPane = JScrollPane(table).apply {
            preferredSize = Dimension(700, 400)
        }

        JOptionPane.showMessageDialog(
            null,
            scrollPane,
            "Example Scripts",
            JOptionPane.INFORMATION_MESSAGE
        )
    }

    /**
     * Returns the trimmed key and value on OK when the key is not empty; cancelling, closing the
     * dialog or leaving the key blank returns null. An empty value is allowed.
     */
    private fun showEditDialog(initialKey: String?, initialValue: String?): Pair<String, String>? {
        val keyField = JTextField(initialKey ?: "")
        val valueField = JTextField(initialValue ?: "")

        val panel = JPanel(GridLayout(2, 2))
        panel.add(JLabel("Key:"))
        panel.add(keyField)
        panel.add(JLabel("Value:"))
        panel.add(valueField)

        val result = JOptionPane.showConfirmDialog(
            null, panel, "Edit entry",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
        )

        return if (result == JOptionPane.OK_OPTION) {
            val key = keyField.text.trim()
            val value = valueField.text.trim()

            // A blank key is treated like cancel, so the row keeps its old cells.
            if (key.isNotEmpty()) Pair(key, value) else null
        } else null
    }


    /**
     * Modal field picker: making the dialog visible blocks until Export or Cancel disposes it.
     * Every box starts checked.
     */
    private fun showCheckboxesToExport(item: ItemDefinition) {
        // The cast selects the dialog constructor that takes a Dialog owner, with no owner and
        // modal set to true.
        val dialog = JDialog(null as Dialog?, "Select fields to export", true).apply {
            layout = BorderLayout()
        }

        // Zero rows with two columns lets the grid add rows as needed; the 62 names in itemFields
        // fill 31 rows.
        val panel = JPanel(GridLayout(0, 2))
        val checkBoxes = itemFields.map { JCheckBox(it, true).apply { panel.add(this) } }

        JScrollPane(panel).apply {
            verticalScrollBar.unitIncrement = 18
            dialog.add(this, BorderLayout.CENTER)
        }

        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT))

        val leftButtonPanel = JPanel(FlowLayout(FlowLayout.LEFT))
        val buttonSelectAll = HoverButton("Select all").apply {
            addActionListener { checkBoxes.forEach { it.isSelected = true } }
        }

        val buttonUnselectAll = HoverButton("Unselect all").apply {
            addActionListener { checkBoxes.forEach { it.isSelected = false } }
        }

        val buttonSave = HoverButton("Export").apply {
            addActionListener {
                // toSet keeps the list order, so the file lines follow the order of itemFields.
                val selectedFields = checkBoxes.filter { it.isSelected }.map { it.text }.toSet()
                exportTXT(item, selectedFields)
                dialog.dispose()
                // This path must match the directory and file name used by exportTXT, since the
                // message only repeats it.
                val filePath = "data/export/items/item_${item.id}.txt"
                JOptionPane.showMessageDialog(null, "<html>Export saved to <code>$filePath</code></html>")
                Main.log("Printer", "Item definition export saved to $filePath")
            }
        }
        
        val buttonCancel = HoverButton("Cancel").apply {
            addActionListener { dialog.dispose() }
        }
        leftButtonPanel.add(buttonSelectAll)
        leftButtonPanel.add(buttonUnselectAll)
        buttonPanel.add(buttonSave)
        buttonPanel.add(buttonCancel)

        val southPanel = JPanel(BorderLayout()).apply {
            add(leftButtonPanel, BorderLayout.WEST)
            add(buttonPanel, BorderLayout.EAST)
        }

        dialog.add(southPanel, BorderLayout.SOUTH)
        dialog.setSize(400, 600)
        dialog.setLocationRelativeTo(null)
        dialog.isVisible = true
    }


    /**
     * Writes one "name = value" line per chosen field, creating the export folder if needed, and
     * replaces any earlier file for the same id. It then places the item's name on the system
     * clipboard.
     */
    private fun exportTXT(item: ItemDefinition, fields: Set<String>) {
        val sb = StringBuilder()

        fields.forEach { field ->
            val value = selectExportField(item, field)
            sb.append("$field = $value\n")
        }

        val exportDir = File("data/export/items/")
        // mkdirs also creates missing parent folders.
        if (!exportDir.exists()) exportDir.mkdirs()

        val file = File(exportDir, "item_${item.id}.txt")
        // writeText replaces the whole file and uses UTF-8.
        file.writeText(sb.toString())

        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        val selection = StringSelection(item.name)
        // The same selection object is passed as both contents and owner.
        clipboard.setContents(selection, selection)
    }

    /**
     * Turns one property into export text. Options and floor options are padded with nulls or cut
     * to exactly five entries. For example, options ["Wear", null] become
     * "Wear;(no);(no);(no);(no)", and blank floor options read "(hidden)".
     */
    private fun selectExportField(item: ItemDefinition, field: String): String {
        val optionsTrimmed = item.options.toList().let { if (it.size >= 5) it.take(5) else it + List(5 - it.size) { null } }
        val floorOptionsTrimmed = item.floorOptions.toList().let { if (it.size >= 5) it.take(5) else it + List(5 - it.size) { null } }

        fun optionFormatter(it: String?) = if (it.isNullOrBlank()) "(no)" else it
        fun floorOptionFormatter(it: String?) = if (it.isNullOrBlank()) "(hidden)" else it
        // Each param prints its key, the runtime class name of its value and the value, for
        // example "5 = Integer: 77", so the types chosen by saveFields show up in the file.
        fun paramsEntryFormatter(it: Map.Entry<*, Any>) = "${it.key} = ${it.value.javaClass.simpleName}: ${it.value}"
        fun extrasEntryFormatter(it: Map.Entry<*, Any?>) = "${it.key} = ${it.value}"

        // Names without a branch export as the text "null".
        return when (field) {
            "id" -> item.id.toString()
            "originalColours" -> selectExportShortArrayToString(item.originalColours)
            "originalTextureColours" -> selectExportShortArrayToString(item.originalTextureColours)
            "modifiedColours" -> selectExportShortArrayToString(item.modifiedColours)
            "modifiedTextureColours" -> selectExportShortArrayToString(item.modifiedTextureColours)
            "recolourPalette" -> selectExportByteArrayToString(item.recolourPalette)
            "singleNoteId" -> item.singleNoteId.toString()
            "singleNoteTemplateId" -> item.singleNoteTemplateId.toString()
            "name" -> item.name
            "modelId" -> item.modelId.toString()
            "cost" -> item.cost.toString()
            "stackable" -> item.stackable.toString()
            "members" -> item.members.toString()
            "stackIds" -> selectExportIntArrayToString(item.stackIds)
            "stackAmounts" -> selectExportIntArrayToString(item.stackAmounts)
            "options" -> optionsTrimmed.joinToString(";") { optionFormatter(it) }
            "floorOptions" -> floorOptionsTrimmed.joinToString(";") { floorOptionFormatter(it) }
            "multiStackSize" -> item.multiStackSize.toString()
            "noteId" -> item.noteId.toString()
            "notedTemplateId" -> item.notedTemplateId.toString()
            "lendId" -> item.lendId.toString()
            "dummyItem" -> item.dummyItem.toString()
            "floorScaleX" -> item.floorScaleX.toString()
            "floorScaleY" -> item.floorScaleY.toString()
            "floorScaleZ" -> item.floorScaleZ.toString()
            "spritePitch" -> item.spritePitch.toString()
            "spriteCameraRoll" -> item.spriteCameraRoll.toString()
            "spriteCameraYaw" -> item.spriteCameraYaw.toString()
            "spriteTranslateX" -> item.spriteTranslateX.toString()
            "spriteTranslateY" -> item.spriteTranslateY.toString()
            "spriteScale" -> item.spriteScale.toString()
            "maleWieldX" -> item.maleWieldX.toString()
            "maleWieldY" -> item.maleWieldY.toString()
            "maleWieldZ" -> item.maleWieldZ.toString()
            "femaleWieldX" -> item.femaleWieldX.toString()
            "femaleWieldY" -> item.femaleWieldY.toString()
            "femaleWieldZ" -> item.femaleWieldZ.toString()
            "primaryMaleModel" -> item.primaryMaleModel.toString()
            "primaryFemaleModel" -> item.primaryFemaleModel.toString()
            "secondaryMaleModel" -> item.secondaryMaleModel.toString()
            "secondaryFemaleModel" -> item.secondaryFemaleModel.toString()
            "tertiaryMaleModel" -> item.tertiaryMaleModel.toString()
            "tertiaryFemaleModel" -> item.tertiaryFemaleModel.toString()
            "primaryMaleDialogueHead" -> item.primaryMaleDialogueHead.toString()
            "secondaryMaleDialogueHead" -> item.secondaryMaleDialogueHead.toString()
            "primaryFemaleDialogueHead" -> item.primaryFemaleDialogueHead.toString()
            "secondaryFemaleDialogueHead" -> item.secondaryFemaleDialogueHead.toString()
            "team" -> item.team.toString()
            "ambience" -> item.ambience.toString()
            "diffusion" -> item.diffusion.toString()
            "pickSizeShift" -> item.pickSizeShift.toString()
            "primaryCursor" -> item.primaryCursor.toString()
            "secondaryCursor" -> item.secondaryCursor.toString()
            "primaryInterfaceCursor" -> item.primaryInterfaceCursor.toString()
            "secondaryInterfaceCursor" -> item.secondaryInterfaceCursor.toString()
            "primaryCursorOpcode" -> item.primaryCursorOpcode.toString()
            "secondaryCursorOpcode" -> item.secondaryCursorOpcode.toString()
            "primaryInterfaceCursorOpcode" -> item.primaryInterfaceCursorOpcode.toString()
            "secondaryInterfaceCursorOpcode" -> item.secondaryInterfaceCursorOpcode.toString()
            "exchangeable" -> item.exchangeable.toString()
            "params" -> (item.params?.entries?.joinToString(", ") { paramsEntryFormatter(it) } ?: "")
            "extras" -> (item.extras?.entries?.joinToString(", ") { extrasEntryFormatter(it) } ?: "")
            else -> "null"
        }
    }


    /**
     * Same call as loadItemList; the handlers use it after changing items or a definition so the
     * list shows the changes.
     */
    private fun refreshItemList() = itemListModel.refresh()

    /**
     * For example, -1 gives "-1", 65535 gives "65535", and -2 gives "65534".
     */
    private fun displayUnsigned16(value: Int): String {
        return if (value == -1) "-1" else (value and 0xFFFF).toString()
    }

    /**
     * No masking is applied: "70000" stays 70000, and null or non-numeric text gives -1.
     */
    private fun parseUnsigned16(value: String?): Int = value?.toIntOrNull() ?: -1

    private fun selectExportIntArrayToString(arr: IntArray?): String {
        // A null array exports as an empty string, and values are joined with commas and no
        // spaces.
        return arr?.joinToString(",") ?: ""
    }

    private fun selectExportShortArrayToString(arr: ShortArray?): String {
        return arr?.joinToString(",") ?: ""
    }

    private fun selectExportByteArrayToString(arr: ByteArray?): String {
        // Each byte prints as two uppercase hex digits; negative bytes are formatted unsigned, so
        // -1 prints as 0xFF.
        return arr?.joinToString(",") { String.format("0x%02X", it) } ?: ""
    }

}
