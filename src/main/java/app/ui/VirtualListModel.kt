package app.ui

import javax.swing.AbstractListModel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * A list model showing the entries of [items] that [matcher] accepts for the current query. It
 * reads the caller's list, so a change to [items] shows after [refresh].
 */
class VirtualListModel<T>(
    private val items: MutableList<T>,
    private val matcher: (T, String) -> Boolean,
) : AbstractListModel<T>() {
    private var query = ""
    private var visible: List<T> = items.toList()

    override fun getSize() = visible.size

    override fun getElementAt(index: Int): T = visible[index]

    fun filter(query: String) {
        this.query = query
        refresh()
    }

    /**
     * Unchanged rows are only marked changed, so the selection stays (after Save). Changed rows are
     * removed and added whole, which clears the selection, so a click on any row loads it.
     */
    fun refresh() {
        val old = visible
        visible = if (query.isEmpty()) items.toList() else items.filter { matcher(it, query) }
        if (visible == old) {
            if (old.isNotEmpty()) fireContentsChanged(this, 0, old.size - 1)
            return
        }
        if (old.isNotEmpty()) fireIntervalRemoved(this, 0, old.size - 1)
        if (visible.isNotEmpty()) fireIntervalAdded(this, 0, visible.size - 1)
    }

    /** Puts [item] into the list unless it is there already. */
    fun addItem(item: T) {
        if (item !in items) items.add(item)
        refresh()
    }

    fun removeItem(item: T) {
        items.remove(item)
        refresh()
    }

    /** The visible position of [item], or -1 when the query hides it. */
    fun indexOf(item: T) = visible.indexOf(item)
}

/** Filters [model] as the text of [field] changes. */
fun setupLiveSearchField(field: JTextField, model: VirtualListModel<*>) {
    field.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = model.filter(field.text.trim())
        override fun removeUpdate(e: DocumentEvent) = model.filter(field.text.trim())
        override fun changedUpdate(e: DocumentEvent) = model.filter(field.text.trim())
    })
}
