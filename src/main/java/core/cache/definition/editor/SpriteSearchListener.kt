/*
 * Re-filters the sprite editor's tree on every insert, removal or attribute change in the search
 * field, passing filterTree the field's text with outer whitespace trimmed.
 */
package core.cache.definition.editor

import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

internal class SpriteSearchListener(
    private val searchField: JTextField,
    private val editor: SpriteEditor
) : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = filter()
    override fun removeUpdate(e: DocumentEvent) = filter()
    override fun changedUpdate(e: DocumentEvent) = filter()

    private fun filter() = editor.filterTree(searchField.text.trim())
}
