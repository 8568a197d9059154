/*
 * Writes an item definition as a run of opcodes in rising order, compared field by field against a
 * defaults item the caller supplies, followed by params and a 0 end byte. The local helpers short,
 * byte, flag, cursor and offsets each wrap the same test: they write the opcode and its payload
 * only when the value differs. createNoteItem is a separate short form that writes just the two
 * note links.
 */
package core.cache.definition.encoder

import core.buffer.write.Writer
import core.cache.definition.data.ItemDefinition
import core.cache.writeColourPairs
import core.cache.writeOptions
import core.cache.writeParams

/**
 * Writes items as the opcodes ItemDecoder reads, leaving out every value equal to the defaults.
 */
object ItemEncoder {
    /**
     * Defaults are passed in rather than built here, so the caller decides which values count as
     * unchanged; a different defaults item changes which opcodes appear.
     */
    fun write(writer: Writer, item: ItemDefinition, defaults: ItemDefinition) {
        fun short(opcode: Int, value: Int, default: Int) {
            if (value != default) { writer.writeByte(opcode); writer.writeShort(value) }
        }
        fun byte(opcode: Int, value: Int, default: Int) {
            if (value != default) { writer.writeByte(opcode); writer.writeByte(value) }
        }
        fun flag(opcode: Int, value: Boolean, default: Boolean) {
            if (value != default) writer.writeByte(opcode)
        }
        // Type and cursor travel as one opcode, so a change in either writes both: the type as a
        // byte and the cursor as a short.
        fun cursor(opcode: Int, type: Int, cursor: Int, defaultType: Int, defaultCursor: Int) {
            if (type != defaultType || cursor != defaultCursor) {
                writer.writeByte(opcode)
                writer.writeByte(type)
                writer.writeShort(cursor)
            }
        }
        // All values go out as single bytes once any of them differs; male wield offsets (0, 0, 5)
        // against defaults (0, 0, 0) write 125, 0, 0, 5.
        fun offsets(opcode: Int, values: IntArray, default: IntArray) {
            if (!values.contentEquals(default)) { writer.writeByte(opcode); values.forEach { writer.writeByte(it) } }
        }

        short(1, item.modelId, defaults.modelId)
        if (item.name != defaults.name) { writer.writeByte(2); writer.writeString(item.name) }
        short(4, item.spriteScale, defaults.spriteScale)
        short(5, item.spritePitch, defaults.spritePitch)
        short(6, item.spriteCameraRoll, defaults.spriteCameraRoll)
        short(7, item.spriteTranslateX, defaults.spriteTranslateX)
        short(8, item.spriteTranslateY, defaults.spriteTranslateY)
        // Only whether stackable is nonzero is compared, and opcode 11 carries no payload, so the
        // stackable number itself is never written.
        flag(11, item.stackable != 0, defaults.stackable != 0)
        // Cost is written as a full int rather than a short.
        if (item.cost != defaults.cost) { writer.writeByte(12); writer.writeInt(item.cost) }
        flag(16, item.members, defaults.members)
        short(18, item.multiStackSize, defaults.multiStackSize)
        short(23, item.primaryMaleModel, defaults.primaryMaleModel)
        short(24, item.secondaryMaleModel, defaults.secondaryMaleModel)
        short(25, item.primaryFemaleModel, defaults.primaryFemaleModel)
        short(26, item.secondaryFemaleModel, defaults.secondaryFemaleModel)
        writeOptions(writer, 30, item.floorOptions, defaults.floorOptions)
        writeOptions(writer, 35, item.options, defaults.options)
        writeColourPairs(writer, 40, item.originalColours, item.modifiedColours)
        writeColourPairs(writer, 41, item.originalTextureColours, item.modifiedTextureColours)
        // A palette is written whenever it is present, with no defaults check: opcode 42, a byte
        // count, then the raw bytes.
        item.recolourPalette?.let { palette ->
            writer.writeByte(42)
            writer.writeByte(palette.size)
            writer.writeBytes(palette)
        }
        flag(65, item.exchangeable, defaults.exchangeable)
        short(78, item.tertiaryMaleModel, defaults.tertiaryMaleModel)
        short(79, item.tertiaryFemaleModel, defaults.tertiaryFemaleModel)
        short(90, item.primaryMaleDialogueHead, defaults.primaryMaleDialogueHead)
        short(91, item.primaryFemaleDialogueHead, defaults.primaryFemaleDialogueHead)
        short(92, item.secondaryMaleDialogueHead, defaults.secondaryMaleDialogueHead)
        short(93, item.secondaryFemaleDialogueHead, defaults.secondaryFemaleDialogueHead)
        short(95, item.spriteCameraYaw, defaults.spriteCameraYaw)
        byte(96, item.dummyItem, defaults.dummyItem)
        short(97, item.noteId, defaults.noteId)
        short(98, item.notedTemplateId, defaults.notedTemplateId)
        // Stack variants are written only when both arrays exist.
        val stackIds = item.stackIds
        val stackAmounts = item.stackAmounts
        if (stackIds != null && stackAmounts != null) {
            // At most ten slots are read, and never past the end of the shorter array.
            for (slot in 0 until minOf(10, stackIds.size, stackAmounts.size)) {
                // A slot with id 0 and amount 0 counts as empty and is skipped, but later slots
                // are still written.
                if (stackIds[slot] == 0 && stackAmounts[slot] == 0) continue
                // The slot number picks the opcode: slot 3 holding id 995 and amount 100 writes
                // 103, 995, 100.
                writer.writeByte(100 + slot)
                writer.writeShort(stackIds[slot])
                writer.writeShort(stackAmounts[slot])
            }
        }
        short(110, item.floorScaleX, defaults.floorScaleX)
        short(111, item.floorScaleY, defaults.floorScaleY)
        short(112, item.floorScaleZ, defaults.floorScaleZ)
        byte(113, item.ambience, defaults.ambience)
        byte(114, item.diffusion, defaults.diffusion)
        byte(115, item.team, defaults.team)
        short(121, item.lendId, defaults.lendId)
        short(122, item.lendTemplateId, defaults.lendTemplateId)
        // Each wield offset is packed into a three-value array so offsets can compare all three
        // axes at once.
        offsets(125, intArrayOf(item.maleWieldX, item.maleWieldY, item.maleWieldZ),
            intArrayOf(defaults.maleWieldX, defaults.maleWieldY, defaults.maleWieldZ))
        offsets(126, intArrayOf(item.femaleWieldX, item.femaleWieldY, item.femaleWieldZ),
            intArrayOf(defaults.femaleWieldX, defaults.femaleWieldY, defaults.femaleWieldZ))
        cursor(127, item.primaryCursorOpcode, item.primaryCursor, defaults.primaryCursorOpcode, defaults.primaryCursor)
        cursor(128, item.secondaryCursorOpcode, item.secondaryCursor, defaults.secondaryCursorOpcode, defaults.secondaryCursor)
        cursor(129, item.primaryInterfaceCursorOpcode, item.primaryInterfaceCursor,
            defaults.primaryInterfaceCursorOpcode, defaults.primaryInterfaceCursor)
        cursor(130, item.secondaryInterfaceCursorOpcode, item.secondaryInterfaceCursor,
            defaults.secondaryInterfaceCursorOpcode, defaults.secondaryInterfaceCursor)
        byte(134, item.pickSizeShift, defaults.pickSizeShift)
        short(139, item.singleNoteId, defaults.singleNoteId)
        short(140, item.singleNoteTemplateId, defaults.singleNoteTemplateId)
        // Params follow every fixed opcode and come before the 0 byte that ends the item.
        writeParams(writer, item.params)
        writer.writeByte(0)
    }

    /**
     * A note item holds only the item it notes and the note template; the client takes the rest
     * from those two.
     */
    fun createNoteItem(writer: Writer, item: ItemDefinition) {
        // Writes noteId and notedTemplateId with no defaults check, then ends the item.
        writer.writeByte(97)
        writer.writeShort(item.noteId)
        writer.writeByte(98)
        writer.writeShort(item.notedTemplateId)
        writer.writeByte(0)
    }
}
