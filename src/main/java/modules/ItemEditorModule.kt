package modules

import app.EditorModule
import app.theme.HoverButton
import core.cache.Cache
import core.cache.definition.data.ItemDefinition
import core.cache.definition.decoder.ItemDecoder
import core.cache.definition.editor.ItemEditor
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * The Item tab: how many items the cache holds and the last one saved, and a button that opens the
 * Item editor window over the same list. The window opens once when the tab does.
 */
class ItemEditorModule : EditorModule {
    override val name = "Item"

    override fun createPanel(cache: Cache): JPanel {
        val items: MutableList<ItemDefinition> = ItemDecoder(cache).getAll().toMutableList()
        val status = JLabel("${items.size} items")
        val onUpdate: (ItemDefinition) -> Unit = { status.text = "${items.size} items, last saved: ${it.id} - ${it.name}" }
        val open = { ItemEditor(items, onUpdate).isVisible = true }
        SwingUtilities.invokeLater(open)
        return JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(HoverButton("Open Item editor").apply { addActionListener { open() } })
            add(status)
        }
    }
}
