/*
 * Runs the Utility menu's actions on a sample cache copied into data/cache/ and checks their
 * effect on disk. The checks decode the cache through new CacheDelegate instances. They cover
 * backup and restore, the file manager's export and import while an NPC editor is open, and the
 * cache rebuild. The main frame is built when the test instance is created, with its location
 * already set, and every frame is disposed after each test.
 */
package app

import core.cache.CacheDelegate
import core.cache.definition.decoder.EnumDecoder
import core.cache.definition.decoder.NpcDecoder
import core.cache.definition.editor.DefinitionEditorPanel
import core.cache.definition.decoder.ItemDecoder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.Ui
import support.Ui.button
import support.Ui.edt
import tools.FileManager
import modules.NpcEditorModule
import java.io.File
import java.util.zip.ZipFile
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/** The Utility menu on the sample cache in data/cache/, where the program backs up and restores. */
class UtilityTest {
    /**
     * Deleted before the sample is copied in, so files left by earlier tests or runs don't carry
     * over.
     */
    private val folder = File("data/cache").apply { deleteRecursively() }.also { Ui.sampleCache(it) }
    private val frame = edt { Main.settings.cacheLocation = "data/cache/"; MenuSelection() }.also { edt {} }

    @AfterEach
    fun close() = edt { JFrame.getFrames().forEach { it.dispose() } }

    /**
     * Searches only the menu's direct items by text, not submenus.
     */
    private fun utility(name: String, menuName: String = "Utility") = edt {
        val menu = (0 until frame.jMenuBar.menuCount).mapNotNull { frame.jMenuBar.getMenu(it) }.first { it.text == menuName }
        (0 until menu.itemCount).map { menu.getItem(it) }.first { it.text == name }.doClick()
    }
    /**
     * A fresh CacheDelegate each call, so names come from what is on disk and not from an open
     * library.
     */
    private fun items(path: String) = ItemDecoder(CacheDelegate(path, "")).getAll().map { it.name }

    @Test
    fun `backup zips every cache file and restore brings the loaded cache back`() {
        File("data/backups").deleteRecursively()
        val loaded = Ui.sampleCache().path + "/"
        edt { Main.settings.cacheLocation = loaded }
        // Last cache loads the location set just above, making it the cache that gets backed up.
        utility("Last cache", "File")
        utility("Backup cache")
        val zip = File("data/backups").listFiles()!!.single()
        // The backup name is cache_backup_ followed by 8 digits, an underscore and 6 digits.
        assertTrue(zip.name.matches(Regex("cache_backup_\\d{8}_\\d{6}\\.zip")))
        assertEquals(File(loaded).list()!!.sorted(), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() })
        // Removing index 19, archive 0, file 0 drops Bronze dagger. The library is updated and
        // closed so the change is on disk before the check.
        CacheDelegate(loaded, "").library.apply { remove(19, 0, 0); update(); close() }
        assertEquals(listOf("Iron sword", "Lobster", "Coins"), items(loaded))
        utility("Restore backup")
        // Restore puts Bronze dagger back in first place.
        assertEquals(listOf("Bronze dagger", "Iron sword", "Lobster", "Coins"), items(loaded))
    }

    @Test
    fun `file manager exports a file's bytes and imports them into another file, kept by an editor's save`() {
        // The NPC editor is opened first, so its own library is already live when the manager
        // writes.
        val npcs = Ui.openModule(NpcEditorModule(), folder) as DefinitionEditorPanel<*>
        utility("File manager")
        val manager = Ui.window(FileManager::class.java)
        val tree = Ui.findAll(manager, JTree::class.java).single()
        fun node(vararg labels: String) = edt {
            var node = tree.model.root as DefaultMutableTreeNode
            // Labels match by prefix. "File 2 " with its trailing space cannot match File 20 and
            // above.
            for (label in labels) node = node.children().toList().map { it as DefaultMutableTreeNode }.first { it.toString().startsWith(label) }
            tree.selectionPath = TreePath(node.path)
        }
        val exported = File(Ui.tempDir(), "item.dat")
        node("Index 18", "Archive 0", "File 2 ")
        Ui.answer(exported)
        edt { button(manager, "Export").doClick() }
        assertArrayEquals(CacheDelegate("data/cache/", "").getFile(18, 0, 2), exported.readBytes())
        node("Index 18", "Archive 0")
        // Importing at an archive asks for a file id, so "3" follows the chooser's answer.
        Ui.answer(exported, "3")
        edt { button(manager, "Import").doClick() }
        assertTrue(edt { tree.selectionPath.lastPathComponent.toString().startsWith("File 3 (") })
        edt { npcs.list.selectedIndex = 0; npcs.save() }
        // The copy of file 2 appears as a fourth NPC, Cow, even after the editor's save. So the
        // save kept the manager's imported file.
        assertEquals(listOf("Man", "Guard", "Cow", "Cow"), NpcDecoder(CacheDelegate("data/cache/", "")).getAll().map { it.name })
    }

    @Test
    fun `rebuild writes a cache the program loads with the same items, sprites and enums`() {
        val out = Ui.tempDir()
        Ui.answer(out)
        // Queued for the chooser that picks the rebuild's output folder.
        utility("Rebuild cache")
        assertTrue(Ui.messages.contains("Cache rebuild complete!"))
        val rebuilt = CacheDelegate(out.path + "/", "")
        assertEquals(items("data/cache/"), items(out.path + "/"))
        // The rebuilt cache keeps index 8's three archives and enum 0's map, as well as the item
        // names.
        assertEquals(3, rebuilt.getArchives(8).size)
        assertEquals(mapOf(1 to "Attack", 2 to "Strength"), EnumDecoder(rebuilt).getAllEnums()[0].map)
    }
}
