package app

import core.cache.Cache
import javax.swing.JPanel

/**
 * One editor type of the Run menu. [name] must equal its menu label.
 */
interface EditorModule {
    val name: String

    fun createPanel(cache: Cache): JPanel
}
