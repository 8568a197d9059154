/*
 * Loads every sprite in cache index 8 into a list shared by the editor windows and into the
 * SpriteEncoder.sprites registry, then shows a tab with a count and a button that opens or raises
 * one SpriteEditor. Each createPanel call disposes the previous window and rebuilds both
 * collections before it opens a new window on the event thread.
 */
package modules

import app.EditorModule
import app.Main
import app.theme.HoverButton
import core.cache.Cache
import core.cache.CacheDelegate
import core.cache.definition.editor.SpriteEditor
import core.cache.definition.encoder.SpriteEncoder
import core.utils.CacheUtils
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class SpriteEditorModule : EditorModule {
    override val name = "Sprite"

    /** Shared by every editor window this module opens, so reopening shows the same sprites. */
    private val spriteList = mutableListOf<SpriteEncoder>()
    private var editor: SpriteEditor? = null

    override fun createPanel(cache: Cache): JPanel {
        // Falls back to CacheUtils.library when the cache is not a CacheDelegate; that lateinit
        // property throws if no library was stored earlier.
        val library = (cache as? CacheDelegate)?.library ?: CacheUtils.library
        CacheUtils.library = library
        // A new load replaces the list, so a window still showing the old one is closed.
        editor?.dispose()
        editor = null
        spriteList.clear()
        // The registry is cleared as well, since addSprite numbers new sprites from its highest
        // key.
        SpriteEncoder.sprites.clear()
        if (library.exists(8)) for (archiveId in library.index(8).archiveIds()) {
            // Archives without file 0 are skipped.
            val data = library.data(8, archiveId, 0) ?: continue
            // A sprite that fails to decode is logged and left out, and loading goes on.
            try {
                spriteList += SpriteEncoder.decode(archiveId, data).also { SpriteEncoder.sprites[archiveId] = it }
            } catch (e: Exception) {
                Main.log(name, "Could not decode sprite $archiveId: $e")
            }
        }
        Main.log(name, "Loaded ${spriteList.size} sprites")

        val label = JLabel("${spriteList.size} sprites loaded")
        val onUpdate: (SpriteEncoder) -> Unit = { label.text = "${spriteList.size} sprites, last changed: sprite ${it.id}" }
        fun open() {
            val current = editor
            // A disposed window is no longer displayable, so after it is closed the button builds
            // a new one.
            if (current != null && current.isDisplayable) current.toFront()
            else editor = SpriteEditor(spriteList, onUpdate).apply { isVisible = true }
        }
        SwingUtilities.invokeLater { open() }

        return JPanel(FlowLayout(FlowLayout.LEFT, 12, 12)).apply {
            border = BorderFactory.createTitledBorder(name)
            add(label)
            add(HoverButton("Open Sprite editor").apply { addActionListener { open() } })
        }
    }
}
