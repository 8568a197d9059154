/*
 * Shows a window for browsing, adding, replacing, removing and exporting sprites, each a
 * SpriteEncoder holding a list of frame images. A tree on the left lists sprites with their frames
 * as children. Selecting a node sets currentSpriteEncoder and currentFrameIndex, which every
 * action, the preview and the Definition tab read. Each edit changes the shared spriteEncoders
 * list and SpriteEncoder.sprites, writes the encoded sprite to CacheUtils.library and calls
 * update(), calls onUpdate, then rebuilds the tree and reselects the sprite. Zoom is kept in one
 * field; the slider, mouse wheel, reset and frame display paths each push it into the image panel,
 * the slider and its label together.
 */
package core.cache.definition.editor

import app.Main
import app.settings.WindowManager
import app.theme.HoverButton
import app.ui.ImagePanel
import core.cache.definition.data.FrameDefinition
import core.cache.definition.encoder.SpriteEncoder
import core.utils.CacheUtils
import core.utils.SwingUtils
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridLayout
import java.io.File
import java.util.Collections
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingWorker
import javax.swing.WindowConstants
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

/**
 * spriteEncoders is shared with the caller and changed in place by the add and remove actions.
 * onUpdate is called after each change with the affected sprite, including the sprite just removed
 * by removeSprite.
 */
class SpriteEditor(
	private val spriteEncoders: MutableList<SpriteEncoder>,
	private val onUpdate: (SpriteEncoder) -> Unit
) : JFrame() {

	private val name = "Sprite configuration"
	internal val spriteTreeRoot = DefaultMutableTreeNode("Sprites")
	private val spriteTreeModel = DefaultTreeModel(spriteTreeRoot)
	internal val spriteTree = JTree(spriteTreeModel)
	private val imagePanel = ImagePanel()

	/**
	 * Scale factor for the preview, kept between minZoom and maxZoom (1 to 10). It is fractional
	 * only after an auto fit; the slider and wheel set whole steps.
	 */
	private var zoom = 1.0
	private val minZoom = 1.0
	private val maxZoom = 10.0
	/**
	 * Whole steps from 1 to 10, starting at 1.
	 */
	private val zoomSlider = JSlider(1, maxZoom.toInt(), 1)
	private val zoomLabel = JLabel("Zoom: 1x")

	private var currentSpriteEncoder: SpriteEncoder? = null
	/**
	 * -1 together with a null currentSpriteEncoder means nothing is selected. Replace, export and
	 * updateBasicTab check this index against the frame list before using it.
	 */
	private var currentFrameIndex = -1

	private val tabs = JTabbedPane()
	/**
	 * Filled by createBasicTab under the keys it lists, and read by updateBasicTab under the same
	 * keys.
	 */
	private val fieldMap = mutableMapOf<String, JTextField>()
	private val autoFitCheckBox = JCheckBox("Auto fit image to panel", false)

	private val showExportInfoCheckBox = JCheckBox("Show export info", true)

	/**
	 * When checked, the exports write the bytes of sprite.encode() to .dat files instead of
	 * writing PNG images.
	 */
	private val exportAsDat = JCheckBox("Export as .dat", false)

	init {
		title = name
		defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
		setSize(1024, 768)
		setLocationRelativeTo(null)
		layout = BorderLayout()
		WindowManager.register(this)

		spriteTree.cellRenderer = SpriteTreeCellRenderer()
		spriteTree.isRootVisible = false
		spriteTree.showsRootHandles = true
		spriteTree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION

		// The Definition tab and its fields are built first, so any later updateBasicTab call
		// finds them in fieldMap.
		createBasicTab()
		initUI()
		loadSpriteTree()
		SwingUtils.addEscapeKeyClose(this)
	}

	private fun initUI() {
		val leftPanel = createLeftPanel()
		val rightPanel = createRightPanel()

		val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel).apply {
			resizeWeight = 0.25
			isOneTouchExpandable = true
		}

		add(split, BorderLayout.CENTER)

		// The cast relies on the search field being the first component added to the left panel in
		// createLeftPanel.
		setupTreeSelection(leftPanel.getComponent(0) as JTextField)
		setupImagePanelZoom()
	}

	private fun createLeftPanel(): JPanel = JPanel(BorderLayout()).apply {
		border = BorderFactory.createTitledBorder("Sprites")
		preferredSize = Dimension(250, 700)

		add(JTextField().apply { SwingUtils.setTextPrompt(this, "Search by ID...") }, BorderLayout.NORTH)
		add(JScrollPane(spriteTree), BorderLayout.CENTER)

		// Five buttons and one glue fill the six cells of the 2 by 3 grid.
		add(JPanel(GridLayout(2, 3, 8, 8)).apply {
			add(HoverButton("Add sprite").apply { addActionListener { addSprite() } })
			add(HoverButton("Add frame").apply { addActionListener { addFrame() } })
			add(HoverButton("Remove sprite").apply { addActionListener { removeSprite() } })
			add(HoverButton("Remove frame").apply { addActionListener { removeFrame() } })
			add(HoverButton("Dump All").apply { addActionListener { dumpAllSprites() } })
			add(Box.createGlue())
		}, BorderLayout.SOUTH)
	}

	private fun createRightPanel(): JPanel = JPanel(BorderLayout()).apply {
		border = BorderFactory.createTitledBorder("Sprite Editor")

		add(JPanel(BorderLayout()).apply {
			add(tabs, BorderLayout.NORTH)
			add(JPanel().apply {
				layout = BoxLayout(this, BoxLayout.Y_AXIS)
				add(autoFitCheckBox)
				add(showExportInfoCheckBox)
				add(exportAsDat)
				add(Box.createVerticalStrut(8))
			}, BorderLayout.CENTER)
		}, BorderLayout.NORTH)

		add(JPanel(BorderLayout()).apply {
			border = BorderFactory.createTitledBorder("Preview")
			add(imagePanel, BorderLayout.CENTER)
		}, BorderLayout.CENTER)

		zoomSlider.apply {
			majorTickSpacing = 1
			paintTicks = true
			// This runs only when the slider value actually changes. It sets zoom to the slider's
			// whole step, so a fractional auto-fit zoom is replaced as soon as the slider moves.
			addChangeListener {
				zoom = value.toDouble()
				imagePanel.setZoom(zoom)
				imagePanel.centerImage()
				imagePanel.repaint()
				zoomLabel.text = "Zoom: ${zoom.toInt()}x"
			}
		}

		val zoomPanel = JPanel(BorderLayout()).apply {
			add(zoomLabel, BorderLayout.NORTH)
			add(zoomSlider, BorderLayout.CENTER)
		}

		val actionButtons = JPanel(GridLayout(2, 2, 8, 8)).apply {
			add(HoverButton("Replace frame").apply { addActionListener { replaceCurrentFrame() } })
			add(HoverButton("Export frame").apply { addActionListener { dumpCurrentFrame() } })
			add(HoverButton("Export sprite").apply { addActionListener { dumpCurrentSprite() } })
			add(HoverButton("Reset Zoom").apply { addActionListener { resetZoom() } })
		}

		add(JPanel(BorderLayout()).apply {
			add(zoomPanel, BorderLayout.NORTH)
			add(actionButtons, BorderLayout.CENTER)
			border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
		}, BorderLayout.SOUTH)
	}

	private fun resetZoom() {
		zoom = 1.0
		imagePanel.setZoom(zoom)
		imagePanel.centerImage()
		imagePanel.repaint()
		zoomSlider.value = zoom.toInt()
		zoomLabel.text = "Zoom: ${zoom.toInt()}x"
	}

	private fun setupImagePanelZoom() {
		imagePanel.addMouseWheelListener { e ->
			zoom = zoom + if (e.wheelRotation < 0) 1 else -1
			zoom = zoom.coerceIn(minZoom, maxZoom)
			imagePanel.setZoom(zoom)

			imagePanel.centerImage()

			imagePanel.repaint()
			// Moving the slider runs its listener, which snaps zoom to the whole step. From a
			// fitted 2.5, one notch up gives 3.5, the slider moves from 2 to 3, and zoom ends at
			// 3.0.
			zoomSlider.value = zoom.toInt()
			zoomLabel.text = "Zoom: ${zoom.toInt()}x"
		}
	}

	private fun addSprite() {
		JFileChooser().apply {
			dialogTitle = "Select PNG Images to add as sprite(s)"
			fileFilter = FileNameExtensionFilter("PNG Images", "png")
			isMultiSelectionEnabled = true
			fileSelectionMode = JFileChooser.FILES_ONLY

			if (showOpenDialog(this@SpriteEditor) == JFileChooser.APPROVE_OPTION) {
				// The extension check repeats the chooser filter, because the user can still pick
				// other files, for example through the chooser's all-files choice.
				val files = selectedFiles.filter { it.extension.equals("png", true) }
				if (files.isEmpty()) return

				val addedIds = mutableListOf<Int>()

				for (file in files) {
					// Files ImageIO cannot read, and images SpriteEncoder.addSprite returns null
					// for, are skipped without any message.
					val image = ImageIO.read(file) ?: continue
					val spriteEncoder = SpriteEncoder.addSprite(image) ?: continue

					spriteEncoders.add(spriteEncoder)
					addSpriteToNode(spriteTreeRoot, spriteEncoder)
					SpriteEncoder.sprites[spriteEncoder.id] = spriteEncoder

					// Each new sprite is stored in index 8 under its id as a string, and written
					// to disk by the update below, as addFrame does.
					CacheUtils.library.put(8, spriteEncoder.id.toString(), spriteEncoder.encode().array())
					addedIds.add(spriteEncoder.id)
				}
				// The library is updated once after all puts, and not at all when nothing was
				// added.
				if (addedIds.isNotEmpty()) CacheUtils.library.update()

				spriteTreeModel.reload()

				if (addedIds.isNotEmpty()) {
					// Each new sprite was appended, so the list's last entry is the last one
					// added. onUpdate is called once, with that sprite only, even when several
					// were added.
					selectSpriteNode(spriteEncoders.last())
					showFrame(0)
					onUpdate(spriteEncoders.last())
					val s = if (addedIds.size == 1) "sprite" else "sprites"
					Main.log(this@SpriteEditor.name, "Added ${addedIds.size} new $s, IDs: $addedIds")
					JOptionPane.showMessageDialog(this@SpriteEditor, "Added ${addedIds.size} new $s, IDs: $addedIds")
				}
			}
		}
	}


	private fun addFrame() {
		// Needs a selected sprite; otherwise the button does nothing.
		val sprite = currentSpriteEncoder ?: return

		JFileChooser().apply {
			dialogTitle = "Select PNG Images to add as frame(s)"
			fileFilter = FileNameExtensionFilter("PNG Images", "png")
			isMultiSelectionEnabled = true

			if (showOpenDialog(this@SpriteEditor) == JFileChooser.APPROVE_OPTION) {
				val files = selectedFiles.filter { it.extension.equals("png", true) }
				if (files.isEmpty()) return

				var addedCount = 0

				for (file in files) {
					val image = ImageIO.read(file)
					if (image != null) {
						sprite.images.add(image)
						addedCount++
					}
				}

				// When no file could be read, nothing is written and no message is shown.
				if (addedCount == 0) return

				// New frames are appended, so lastIndex is the newest one; a sprite with 3 frames
				// and 2 added gets index 4.
				currentFrameIndex = sprite.images.lastIndex
				SpriteEncoder.sprites[sprite.id] = sprite
				CacheUtils.library.put(8, sprite.id.toString(), sprite.encode().array())
				CacheUtils.library.update()
				onUpdate(sprite)
				// Rebuilding gives the sprite node one child per frame, including the new ones.
				refreshTree()
				// Selecting the sprite node shows frame 0, so the new frame is shown after it.
				selectSpriteNode(sprite)
				showFrame(sprite.images.lastIndex)
				updateBasicTab(sprite)

				val s = if (addedCount == 1) "frame" else "frames"
				Main.log(this@SpriteEditor.name, "Added [$addedCount] new $s to sprite ID: ${sprite.id}, total frames: ${sprite.images.size}")
				JOptionPane.showMessageDialog(this@SpriteEditor, "Added $addedCount new $s to sprite ID: ${sprite.id}, total frames: ${sprite.images.size}")
			}
		}
	}

	private fun removeSprite() {
		val sprite = currentSpriteEncoder ?: return

		val confirm = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete sprite ${sprite.id}?", "Confirm Delete", JOptionPane.YES_NO_OPTION)
		if (confirm != JOptionPane.YES_OPTION) return

		// The sprite is dropped from the list, the SpriteEncoder.sprites registry and the library
		// before anything else is refreshed.
		spriteEncoders.remove(sprite)
		SpriteEncoder.sprites.remove(sprite.id)
		CacheUtils.library.remove(8, sprite.id.toString())
		CacheUtils.library.update()
		onUpdate(sprite)
		Main.log(name, "Removed sprite ID: ${sprite.id}")
		JOptionPane.showMessageDialog(this@SpriteEditor, "Removed sprite ID: ${sprite.id}")
		refreshTree()
		// This runs after refreshTree, so the current sprite, frame index, preview and fields end
		// up empty whatever the restored selection path set.
		clearSelection()
	}


	private fun removeFrame() {
		val sprite = currentSpriteEncoder ?: return
		// A sprite with no frames has nothing to remove.
		if (sprite.images.isEmpty()) return

		val confirm = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this frame?", "Confirm delete", JOptionPane.YES_NO_OPTION)

		if (confirm != JOptionPane.YES_OPTION) return

		// Removes the frame currently shown; later frames shift down by one index.
		val removed = sprite.images.removeAt(currentFrameIndex)

		// Removing the last frame deletes the whole sprite through removeSprite, which asks for a
		// second confirmation. If that is declined, the frame is put back, as the library still
		// holds it.
		if (sprite.images.isEmpty()) {
			removeSprite()
			if (sprite in spriteEncoders) sprite.images.add(removed)
		} else {
			// Points at the last remaining frame; for example, removing one of 4 frames leaves
			// index 2.
			currentFrameIndex = (sprite.images.lastIndex).coerceAtLeast(0)
			CacheUtils.library.put(8, sprite.id.toString(), sprite.encode().array())
			CacheUtils.library.update()
			onUpdate(sprite)
			showFrame(currentFrameIndex)
			refreshTree()
			selectSpriteNode(sprite)
		}
	}


	private fun replaceCurrentFrame() {
		val sprite = currentSpriteEncoder ?: return
		// An index of -1 after clearSelection, or a stale index, stops here before the chooser
		// opens.
		if (currentFrameIndex !in sprite.images.indices) return

		JFileChooser().apply {
			dialogTitle = "Select PNG Image to replace frame"
			fileFilter = FileNameExtensionFilter("PNG images", "png")

			if (showOpenDialog(this@SpriteEditor) == JFileChooser.APPROVE_OPTION) {
				val image = ImageIO.read(selectedFile) ?: return
				// Kept in a local, because the tree rebuild and reselection below change
				// currentFrameIndex.
				val frameIndex = currentFrameIndex

				// Replacing in place keeps the frame count and order, so the tree only needs
				// relabelling.
				sprite.images[currentFrameIndex] = image

				CacheUtils.library.put(8, sprite.id.toString(), sprite.encode().array())
				CacheUtils.library.update()
				onUpdate(sprite)
				refreshTree()
				// Selecting the sprite node shows frame 0, so the replaced frame is shown after it.
				selectSpriteNode(sprite)
				showFrame(frameIndex)
				updateBasicTab(sprite)
			}
		}
	}

	private fun dumpCurrentFrame() {
		val sprite = currentSpriteEncoder ?: return
		// getOrNull gives null for -1 or a stale index, and then nothing happens.
		val img = sprite.images.getOrNull(currentFrameIndex) ?: return

		JFileChooser().apply {
			// The suggested name carries the sprite id and frame index, e.g. sprite_12_frame_3.png
			// for frame 3 of sprite 12.
			selectedFile = if (exportAsDat.isSelected) File("sprite_${sprite.id}_frame_${currentFrameIndex}.dat") else File("sprite_${sprite.id}_frame_${currentFrameIndex}.png")
			if (showSaveDialog(this@SpriteEditor) == JFileChooser.APPROVE_OPTION) {
				if (exportAsDat.isSelected) selectedFile.writeBytes(sprite.encode().array())
				else ImageIO.write(img, "PNG", selectedFile)
				if (showExportInfoCheckBox.isSelected) JOptionPane.showMessageDialog(this@SpriteEditor, "Exported frame [$currentFrameIndex] of sprite ID [${sprite.id}]")
			}
		}
	}

	private fun dumpCurrentSprite() {
		val sprite = currentSpriteEncoder ?: return

		JFileChooser().apply {
			selectedFile = if (exportAsDat.isSelected) File("sprite_${sprite.id}.dat") else File("sprite_${sprite.id}.png")

			if (showSaveDialog(this@SpriteEditor) == JFileChooser.APPROVE_OPTION) {
				if (exportAsDat.isSelected) selectedFile.writeBytes(sprite.encode().array())
				else {
					// With several frames, the chosen file serves only for its folder: frames go
					// to a folder named "<id>_frames" beside it, as 0.png, 1.png and so on. A
					// single frame is written to the chosen file itself. A file with no parent
					// folder ends the export with nothing written.
					val spriteDir = if (sprite.images.size > 1) {
						File(selectedFile.parentFile ?: return, "${sprite.id}_frames").apply { mkdirs() }
					} else selectedFile.parentFile ?: return

					sprite.images.forEachIndexed { index, img ->
						val frameFile = if (sprite.images.size > 1) File(spriteDir, "$index.png") else selectedFile
						ImageIO.write(img, "PNG", frameFile)
					}
				}

				// The message is also shown for a sprite with no frames, where the PNG loop wrote
				// nothing.
				if (showExportInfoCheckBox.isSelected) JOptionPane.showMessageDialog(this@SpriteEditor, "Exported sprite ID [${sprite.id}]")
			}
		}
	}

	private fun dumpAllSprites() {
		// With no sprites loaded, no chooser is shown.
		if (spriteEncoders.isEmpty()) return

		JFileChooser().apply {
			fileSelectionMode = JFileChooser.DIRECTORIES_ONLY

			if (showSaveDialog(this@SpriteEditor) == JFileChooser.APPROVE_OPTION) {
				val baseDir = selectedFile
				// The checkbox is read once here, on the event thread, so the background export
				// never reads it.
				val exportAsPng = !exportAsDat.isSelected

				// The maximum is the sprite count; each finished sprite publishes its 1-based
				// position.
				val progressBar = JProgressBar(0, spriteEncoders.size).apply {
					isStringPainted = true
					value = 0
				}

				val progressDialog = JDialog(this@SpriteEditor, "Exporting sprites...", true).apply {
					layout = BorderLayout(8, 8)
					add(JLabel("Exporting sprites, please wait..."), BorderLayout.NORTH)
					add(progressBar, BorderLayout.CENTER)
					setSize(400, 100)
					setLocationRelativeTo(this@SpriteEditor)
				}

				val worker = object : SwingWorker<Unit, Int>() {
					override fun doInBackground() {
						// Runs off the event thread. In PNG mode, a multi-frame sprite goes to
						// baseDir/<id>/<n>.png, a single frame goes to baseDir/<id>.png, and a
						// sprite with no frames writes nothing. In .dat mode, every sprite gets
						// <id>.dat.
						spriteEncoders.forEachIndexed { index, sprite ->
							if (exportAsPng) {
								if (sprite.images.size > 1) {
									val spriteDir = File(baseDir, sprite.id.toString()).apply { mkdirs() }
									sprite.images.forEachIndexed { frameIndex, img -> ImageIO.write(img, "PNG", File(spriteDir, "$frameIndex.png")) }
								} else if (sprite.images.isNotEmpty()) ImageIO.write(sprite.images[0], "PNG", File(baseDir, "${sprite.id}.png"))
							} else File(baseDir, "${sprite.id}.dat").writeBytes(sprite.encode().array())

							publish(index + 1)
						}
					}

					override fun process(chunks: MutableList<Int>) {
						// process receives batched values on the event thread. The counts only
						// grow, so the last one is enough; chunks [3, 4, 5] show "Exported 5 / N".
						val progress = chunks.last()
						progressBar.value = progress
						progressBar.string = "Exported $progress / ${spriteEncoders.size}"
					}

					override fun done() {
						// done runs on the event thread once doInBackground ends, whether it
						// finished or threw.
						progressDialog.dispose()
						// get() rethrows what the export threw, which is shown in place of success.
						val error = runCatching { get() }.exceptionOrNull()
						// get() wraps the thrown exception in an ExecutionException, so the
						// cause's message is preferred when it has one.
						if (error != null) JOptionPane.showMessageDialog(this@SpriteEditor, "Export failed: ${error.cause?.message ?: error.message}", "Error", JOptionPane.ERROR_MESSAGE)
						else if (showExportInfoCheckBox.isSelected) JOptionPane.showMessageDialog(this@SpriteEditor, "Export completed successfully.")
					}
				}

				// The dialog is modal, so showing it blocks this handler until done() disposes it.
				// The worker is started first so that it runs during that wait.
				worker.execute()
				progressDialog.isVisible = true
			}
		}
	}

	private fun loadSpriteTree() {
		// Rebuilds every node from spriteEncoders, keeping the list's order.
		spriteTreeRoot.removeAllChildren()
		spriteEncoders.forEach { addSpriteToNode(spriteTreeRoot, it) }
		spriteTreeModel.reload()
	}

	private fun refreshTree() {
		// The expanded paths and the selection are captured before the nodes are removed, and
		// reapplied after the reload.
		val expanded = saveExpandedPaths()
		val selected = spriteTree.selectionPath
		spriteTreeRoot.removeAllChildren()

		spriteEncoders.forEach { addSpriteToNode(spriteTreeRoot, it) }

		spriteTreeModel.reload()
		restoreExpandedPaths(expanded)
		spriteTree.selectionPath = selected
	}

	private fun addSpriteToNode(parent: DefaultMutableTreeNode, spriteEncoder: SpriteEncoder) {
		val spriteNode = DefaultMutableTreeNode(spriteEncoder)

		// Each frame child holds FrameDefinition(sprite, index). The index is fixed when the node
		// is built, which is why the edits rebuild the tree after the frame count changes.
		spriteEncoder.images.forEachIndexed { i, _ -> spriteNode.add(DefaultMutableTreeNode(FrameDefinition(spriteEncoder, i))) }

		parent.add(spriteNode)
	}

	private fun selectSpriteNode(spriteEncoder: SpriteEncoder) {
		// Only top-level nodes are searched, matched by == on userObject. When the sprite is not
		// in the tree, for example because the search filtered it out, the selection stays
		// unchanged.
		Collections.list(spriteTreeRoot.children())
			.filterIsInstance<DefaultMutableTreeNode>()
			.firstOrNull { it.userObject == spriteEncoder }
			?.let { spriteTree.selectionPath = TreePath(it.path) }
	}

	private fun setupTreeSelection(searchField: JTextField) {
		spriteTree.addTreeSelectionListener {
			// The selected node is null when the selection is cleared; that event is ignored.
			val node = spriteTree.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener

			when (val obj = node.userObject) {
				is SpriteEncoder -> {
					currentSpriteEncoder = obj
					// Choosing a sprite node shows that sprite's first frame.
					currentFrameIndex = 0
					showFrame(0)
					updateBasicTab(obj)
				}

				is FrameDefinition -> {
					currentSpriteEncoder = obj.spriteEncoder
					currentFrameIndex = obj.index
					showFrame(currentFrameIndex)
					updateBasicTab(obj.spriteEncoder)
				}

				else -> {
					// Any other user object, such as the root's label string, clears the current
					// state.
					clearSelection()
					updateBasicTab(null)
				}
			}
		}

		// Typing in the search field is handled by SpriteSearchListener, which receives this
		// editor.
		searchField.document.addDocumentListener(SpriteSearchListener(searchField, this))
	}

	private fun createBasicTab() {
		// GridLayout with 0 rows and 2 columns takes any number of rows: a label, then a read-only
		// field, for each key.
		JPanel(GridLayout(0, 2, 8, 4)).apply {
			listOf("spriteId", "frameIndex", "frameCount", "size", "alpha").forEach { key ->
				val labelText = key.replaceFirstChar { it.uppercase() }.replace("Id", "ID").replace("frame", "Frame ") + ":"
				add(JLabel(labelText))
				val field = JTextField().apply { isEditable = false }
				fieldMap[key] = field
				add(field)
			}
		}.also { panel -> tabs.addTab("Definition", JScrollPane(panel)) }
	}

	private fun updateBasicTab(spriteEncoder: SpriteEncoder?) {
		// The fields are filled only when the sprite is non-null and currentFrameIndex is within
		// its frames; otherwise every field is blanked.
		if (spriteEncoder != null && currentFrameIndex in spriteEncoder.images.indices) {
			val frame = spriteEncoder.images[currentFrameIndex]

			fieldMap["spriteId"]?.text = spriteEncoder.id.toString()
			fieldMap["frameIndex"]?.text = currentFrameIndex.toString()
			fieldMap["frameCount"]?.text = spriteEncoder.images.size.toString()
			fieldMap["size"]?.text = "${frame.width} x ${frame.height}"
			fieldMap["alpha"]?.text = if (frame.colorModel.hasAlpha()) "Yes" else "No"
		} else fieldMap.values.forEach { it.text = "" }
	}

	internal fun filterTree(query: String) {
		spriteTreeRoot.removeAllChildren()
		// Matches by substring on the decimal id, so "12" keeps sprites 12, 112 and 1203; an empty
		// query keeps all sprites.
		val filtered = if (query.isEmpty()) spriteEncoders else spriteEncoders.filter { it.id.toString().contains(query) }
		filtered.forEach { addSpriteToNode(spriteTreeRoot, it) }
		spriteTreeModel.reload()
	}

	private fun clearSelection() {
		// These values mark that nothing is selected, which the replace, export and Definition tab
		// code checks for.
		currentSpriteEncoder = null
		currentFrameIndex = -1
		imagePanel.setImage(null)
		updateBasicTab(null)
	}

	private fun showFrame(index: Int) {
		val sprite = currentSpriteEncoder ?: return
		// An out-of-range index gives a null image, which clears the preview, but the index is
		// still stored.
		val img = sprite.images.getOrNull(index)

		imagePanel.setImage(img)
		currentFrameIndex = index

		// With auto fit, each shown frame is scaled to the panel; without it, zoom goes back to
		// 1x.
		if (autoFitCheckBox.isSelected) updateInitialZoom(true)
		else {
			zoom = 1.0
			imagePanel.setZoom(zoom)
			// Moving the slider to 1 also runs its listener when it was elsewhere.
			zoomSlider.value = 1
			zoomLabel.text = "Zoom: 1x"
			imagePanel.centerImage()
		}

		updateBasicTab(sprite)
	}

	private fun updateInitialZoom(fitToPanel: Boolean = false) {
		val spriteEncoder = currentSpriteEncoder ?: return
		val img = spriteEncoder.images.getOrNull(currentFrameIndex) ?: return
		if (fitToPanel) {
			// Before the panel has been laid out its width and height are 0, so its preferred size
			// is used instead.
			val panelWidth = imagePanel.width.takeIf { it > 0 } ?: imagePanel.preferredSize.width
			val panelHeight = imagePanel.height.takeIf { it > 0 } ?: imagePanel.preferredSize.height
			val scaleX = panelWidth.toDouble() / img.width
			val scaleY = panelHeight.toDouble() / img.height
			// The smaller scale keeps the whole image visible. A 400x300 panel gives 4.0 for a
			// 100x50 image (4.0 and 6.0), 10 for a 32x20 image (12.5 capped), and 1.0 for an
			// 800x600 image (0.5 raised).
			zoom = scaleX.coerceAtMost(scaleY).coerceIn(minZoom, maxZoom)
		} else zoom = 1.0

		// The slider holds whole steps and its listener sets zoom to its step, so it is moved
		// first and the fitted zoom applied after it.
		val fittedZoom = zoom
		// A fitted 2.5 puts the slider at 2, and the label below shows "Zoom: 2.50x".
		zoomSlider.value = zoom.toInt().coerceIn(zoomSlider.minimum, zoomSlider.maximum)
		zoom = fittedZoom
		imagePanel.setZoom(zoom)
		imagePanel.centerImage()
		zoomLabel.text = String.format("Zoom: %.2fx", zoom)
	}


	private fun saveExpandedPaths(): MutableList<TreePath> {
		val paths = mutableListOf<TreePath>()
		collectExpandedPaths(paths, spriteTreeRoot)
		return paths
	}

	private fun restoreExpandedPaths(paths: List<TreePath>) {
		paths.forEach { spriteTree.expandPath(it) }
	}

	private fun collectExpandedPaths(paths: MutableList<TreePath>, node: DefaultMutableTreeNode) {
		val path = TreePath(node.path)
		// Walks the tree depth-first from the given node, keeping the path of each expanded node.
		if (spriteTree.isExpanded(path)) paths.add(path)
		Collections.list(node.children()).filterIsInstance<DefaultMutableTreeNode>().forEach { collectExpandedPaths(paths, it) }
	}

	private inner class SpriteTreeCellRenderer : DefaultTreeCellRenderer() {
		override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
			val comp = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
			// super sets up colours and the icon, and the text is replaced afterwards. Sprite 5
			// with one frame reads "Sprite ID: 5 (1 frame)", and with 3 frames "(3 frames)". A
			// frame whose index no longer exists reads "Frame (invalid)".
			if (value is DefaultMutableTreeNode) text = when (val obj = value.userObject) {
				is SpriteEncoder -> "Sprite ID: ${obj.id} (${obj.images.size} frame${if (obj.images.size != 1) "s" else ""})"
				is FrameDefinition -> obj.spriteEncoder.images.getOrNull(obj.index)?.let { "Frame ${obj.index} (${it.width}x${it.height})" } ?: "Frame (invalid)"
				null -> ""
				else -> obj.toString()
			}
			return comp
		}
	}
}
