/*
 * Decodes npc definitions of index 18 into NpcDefinition, one opcode per read call. Ids are
 * grouped 128 per archive, and getArchive, getFile and getId convert between an npc id and its
 * archive and file, so the three must stay inverses of one another. The companion's internal
 * Reader extensions for ids, u16 lists and morph tables are also imported by ObjectDecoder, so a
 * change to them changes both formats.
 */
package core.cache.definition.decoder

import core.buffer.read.Reader
import core.cache.Cache
import core.cache.DefinitionDecoder
import core.cache.readColourPairs
import core.cache.readOption
import core.cache.readParams
import core.cache.definition.data.NpcDefinition

class NpcDecoder(cache: Cache) : DefinitionDecoder<NpcDefinition>(cache, 18) {
    override fun create() = NpcDefinition()

    /**
     * Shifting right by 7 divides by 128: id 300 gives archive 2 and, below, file 300 and 127 =
     * 44; getId(2, 44) = 256 + 44 = 300.
     */
    override fun getArchive(id: Int): Int = id ushr 7

    override fun getFile(id: Int): Int = id and 0x7F

    override fun getId(archive: Int, file: Int): Int = (archive shl 7) + file

    override fun read(def: NpcDefinition, opcode: Int, buffer: Reader) {
        with(buffer) {
            when (opcode) {
                // A u8 count, then that many u16 model ids.
                1 -> def.models = readShorts(readUnsignedByte())
                2 -> def.name = readString()
                12 -> def.size = readUnsignedByte()
                in 30..34 -> def.options[opcode - 30] = readOption(this)
                40 -> readColourPairs(this).let { def.originalColours = it.first; def.modifiedColours = it.second }
                41 -> readColourPairs(this).let { def.originalTextures = it.first; def.modifiedTextures = it.second }
                42 -> def.recolourPalette = readBytes(readUnsignedByte())
                60 -> def.dialogueModels = readShorts(readUnsignedByte())
                93 -> def.drawMinimapDot = false
                95 -> def.combatLevel = readUnsignedShort()
                97 -> def.scaleXZ = readUnsignedShort()
                98 -> def.scaleY = readUnsignedShort()
                99 -> def.drawAbove = true
                100 -> def.ambient = readByte()
                101 -> def.contrast = readByte()
                102 -> def.headIcon = readUnsignedShort()
                103 -> def.rotation = readUnsignedShort()
                // 106 and 118 share one layout, and 118 inserts a default morph id between varp
                // and the table, so the order of these reads must match the file. readMorphs reads
                // its count byte plus one, so a stored 0 still yields one entry.
                106, 118 -> {
                    def.varbit = readId()
                    def.varp = readId()
                    if (opcode == 118) def.morphDefault = readId()
                    def.morphs = readMorphs()
                }
                107 -> def.clickable = false
                109 -> def.slowWalk = false
                111 -> def.unknown111 = false
                113 -> {
                    def.shadowColour1 = readUnsignedShort()
                    def.shadowColour2 = readUnsignedShort()
                }
                114 -> {
                    def.shadowModifier1 = readByte()
                    def.shadowModifier2 = readByte()
                }
                115 -> {
                    def.unknown115a = readUnsignedByte()
                    def.unknown115b = readUnsignedByte()
                }
                119 -> def.walkMask = readByte()
                // Four ints per model: the index as an unsigned byte, then x, y and z as signed
                // bytes. A count of 2 gives 8 ints, with indexes at positions 0 and 4.
                121 -> def.translations = IntArray(readUnsignedByte() * 4) { if (it % 4 == 0) readUnsignedByte() else readByte() }
                122 -> def.unknown122 = readUnsignedShort()
                123 -> def.height = readUnsignedShort()
                125 -> def.respawnDirection = readByte()
                127 -> def.renderAnimation = readUnsignedShort()
                128 -> def.movementSpeed = readUnsignedByte()
                // Four sound ids, each a u16 with 65535 mapped to -1, then a u8 radius.
                134 -> {
                    def.idleSound = readId()
                    def.crawlSound = readId()
                    def.walkSound = readId()
                    def.runSound = readId()
                    def.soundRadius = readUnsignedByte()
                }
                135 -> {
                    def.cursor1Option = readUnsignedByte()
                    def.cursor1 = readUnsignedShort()
                }
                136 -> {
                    def.cursor2Option = readUnsignedByte()
                    def.cursor2 = readUnsignedShort()
                }
                137 -> def.attackCursor = readUnsignedShort()
                249 -> def.params = readParams(this)
                else -> {
                }
            }
        }
    }

    /** Reads shared by the npc and object formats. */
    internal companion object {
        /** A u16 where 65535 stands for none (-1). */
        fun Reader.readId(): Int = readUnsignedShort().let { if (it == 0xFFFF) -1 else it }

        /**
         * Unlike readId, this keeps 65535 as it is.
         */
        fun Reader.readShorts(count: Int): IntArray = IntArray(count) { readUnsignedShort() }

        /** A morph table: a u8 holding the count less one, then that many ids. */
        fun Reader.readMorphs(): IntArray = IntArray(readUnsignedByte() + 1) { readId() }
    }
}
