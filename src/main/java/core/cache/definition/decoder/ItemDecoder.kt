/*
 * Decodes item definitions of index 19 into an ItemDefinition, one opcode per read call, and keeps
 * the most recently constructed decoder in the companion INSTANCE for callers that hold no
 * reference to one. Flag opcodes read no bytes and only set a field; the others read a value of
 * fixed width, signed where readShort or readByte is used and unsigned otherwise. The stack
 * opcodes fill two parallel ten-slot arrays that are created on first use. getItemDefinitionsSize
 * derives the id count from the last archive and file of the index.
 */
package core.cache.definition.decoder

import core.buffer.read.Reader
import core.cache.Cache
import core.cache.DefinitionDecoder
import core.cache.definition.data.ItemDefinition
import core.cache.readColourPairs
import core.cache.readOption
import core.cache.readParams

class ItemDecoder(cache: Cache) : DefinitionDecoder<ItemDefinition>(cache, 19) {
    init {
        // The most recently constructed decoder replaces any earlier one.
        INSTANCE = this
    }

    override fun create() = ItemDefinition()

    override fun read(def: ItemDefinition, opcode: Int, buffer: Reader) {
        when (opcode) {
            1 -> def.modelId = buffer.readUnsignedShort()
            2 -> def.name = buffer.readString()
            4 -> def.spriteScale = buffer.readUnsignedShort()
            5 -> def.spritePitch = buffer.readUnsignedShort()
            6 -> def.spriteCameraRoll = buffer.readUnsignedShort()
            7 -> def.spriteTranslateX = buffer.readShort()
            8 -> def.spriteTranslateY = buffer.readShort()
            // Stored as the Int 1, not a Boolean; no bytes are read.
            11 -> def.stackable = 1
            12 -> def.cost = buffer.readInt()
            16 -> def.members = true
            18 -> def.multiStackSize = buffer.readUnsignedShort()
            23 -> def.primaryMaleModel = buffer.readUnsignedShort()
            24 -> def.secondaryMaleModel = buffer.readUnsignedShort()
            25 -> def.primaryFemaleModel = buffer.readUnsignedShort()
            26 -> def.secondaryFemaleModel = buffer.readUnsignedShort()
            in 30..34 -> def.floorOptions[opcode - 30] = readOption(buffer)
            in 35..39 -> def.options[opcode - 35] = readOption(buffer)
            40 -> readColourPairs(buffer).let { def.originalColours = it.first; def.modifiedColours = it.second }
            41 -> readColourPairs(buffer).let { def.originalTextureColours = it.first; def.modifiedTextureColours = it.second }
            // A u8 length, then that many raw bytes.
            42 -> def.recolourPalette = buffer.readBytes(buffer.readUnsignedByte())
            65 -> def.exchangeable = true
            78 -> def.tertiaryMaleModel = buffer.readUnsignedShort()
            79 -> def.tertiaryFemaleModel = buffer.readUnsignedShort()
            90 -> def.primaryMaleDialogueHead = buffer.readUnsignedShort()
            91 -> def.primaryFemaleDialogueHead = buffer.readUnsignedShort()
            92 -> def.secondaryMaleDialogueHead = buffer.readUnsignedShort()
            93 -> def.secondaryFemaleDialogueHead = buffer.readUnsignedShort()
            95 -> def.spriteCameraYaw = buffer.readUnsignedShort()
            96 -> def.dummyItem = buffer.readUnsignedByte()
            97 -> def.noteId = buffer.readUnsignedShort()
            98 -> def.notedTemplateId = buffer.readUnsignedShort()
            in 100..109 -> {
                // Ten stack slots, each an item id and the amount from which it shows.
                val slot = opcode - 100
                // The arrays are made on the first stack opcode and reused by later ones, so slots
                // set earlier survive and slots never set stay 0; opcode 103, for example, writes
                // slot 3 of both.
                val ids = def.stackIds ?: IntArray(10)
                val amounts = def.stackAmounts ?: IntArray(10)
                ids[slot] = buffer.readUnsignedShort()
                amounts[slot] = buffer.readUnsignedShort()
                // Assigning back is needed only when the arrays were just created, but it is
                // harmless when they already existed.
                def.stackIds = ids
                def.stackAmounts = amounts
            }
            110 -> def.floorScaleX = buffer.readUnsignedShort()
            111 -> def.floorScaleY = buffer.readUnsignedShort()
            112 -> def.floorScaleZ = buffer.readUnsignedShort()
            // Signed: readByte, unlike the unsigned team byte of opcode 115.
            113 -> def.ambience = buffer.readByte()
            114 -> def.diffusion = buffer.readByte()
            115 -> def.team = buffer.readUnsignedByte()
            121 -> def.lendId = buffer.readUnsignedShort()
            122 -> def.lendTemplateId = buffer.readUnsignedShort()
            125 -> {
                // Three signed bytes in x, y, z order; opcode 126 has the same layout for the
                // female model.
                def.maleWieldX = buffer.readByte()
                def.maleWieldY = buffer.readByte()
                def.maleWieldZ = buffer.readByte()
            }
            126 -> {
                def.femaleWieldX = buffer.readByte()
                def.femaleWieldY = buffer.readByte()
                def.femaleWieldZ = buffer.readByte()
            }
            // Each cursor opcode reads a u8 option then a u16 cursor, in that order.
            127 -> { def.primaryCursorOpcode = buffer.readUnsignedByte(); def.primaryCursor = buffer.readUnsignedShort() }
            128 -> { def.secondaryCursorOpcode = buffer.readUnsignedByte(); def.secondaryCursor = buffer.readUnsignedShort() }
            129 -> { def.primaryInterfaceCursorOpcode = buffer.readUnsignedByte(); def.primaryInterfaceCursor = buffer.readUnsignedShort() }
            130 -> { def.secondaryInterfaceCursorOpcode = buffer.readUnsignedByte(); def.secondaryInterfaceCursor = buffer.readUnsignedShort() }
            134 -> def.pickSizeShift = buffer.readUnsignedByte()
            139 -> def.singleNoteId = buffer.readUnsignedShort()
            140 -> def.singleNoteTemplateId = buffer.readUnsignedShort()
            // A later 249 replaces the whole map rather than merging into it.
            249 -> def.params = readParams(buffer)
            else -> {
            }
        }
    }

    /**
     * Assumes every archive before the last holds 256 files, as EnumDecoder does.
     */
    fun getItemDefinitionsSize(cache: Cache): Int {
        // With last archive 10 and last file 41 the result is 10 * 256 + 42 = 2602; ids up to the
        // last file are counted whether or not every file exists.
        val archive = cache.lastArchiveId(index)
        return archive * 256 + (cache.lastFileId(index, archive) + 1)
    }

    companion object {
        /**
         * lateinit: reading it before any ItemDecoder has been constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: ItemDecoder
    }
}
