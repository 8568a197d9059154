/*
 * Decodes object definitions of index 16 into ObjectDefinition, one opcode per read call, reusing
 * NpcDecoder's companion readers for ids, u16 lists and morph tables. It keeps the base class id
 * mapping rather than overriding it as NpcDecoder does. Several opcodes write the same fields: 1
 * and 5 set models, 17, 18 and 27 set clipping, 21, 81, 93, 94 and 95 set contouredGround, and 78
 * and 79 set soundRadius, so when a file holds more than one of a group, the opcode read last
 * wins.
 */
package core.cache.definition.decoder

import core.buffer.read.Reader
import core.cache.Cache
import core.cache.DefinitionDecoder
import core.cache.readColourPairs
import core.cache.readOption
import core.cache.readParams
import core.cache.definition.data.ObjectDefinition
import core.cache.definition.decoder.NpcDecoder.Companion.readId
import core.cache.definition.decoder.NpcDecoder.Companion.readMorphs
import core.cache.definition.decoder.NpcDecoder.Companion.readShorts

class ObjectDecoder(cache: Cache) : DefinitionDecoder<ObjectDefinition>(cache, 16) {
    override fun create() = ObjectDefinition()

    override fun read(def: ObjectDefinition, opcode: Int, buffer: Reader) {
        with(buffer) {
            when (opcode) {
                // Each model u16 is followed by its type u8, so a count of 2 reads u16, u8, u16,
                // u8 and fills two arrays of equal length.
                1 -> {
                    val count = readUnsignedByte()
                    val models = IntArray(count)
                    val types = IntArray(count)
                    for (i in 0 until count) {
                        models[i] = readUnsignedShort()
                        types[i] = readUnsignedByte()
                    }
                    def.models = models
                    def.modelTypes = types
                }
                2 -> def.name = readString()
                // Opcode 5 has no types, so any types from an earlier opcode 1 are cleared to keep
                // them from pairing with the wrong models.
                5 -> {
                    def.models = readShorts(readUnsignedByte())
                    def.modelTypes = null
                }
                14 -> def.sizeX = readUnsignedByte()
                15 -> def.sizeY = readUnsignedByte()
                // Walkable and open to projectiles at once; 27 sets clipType 1 without touching
                // blocksProjectiles.
                17 -> {
                    def.clipType = 0
                    def.blocksProjectiles = false
                }
                18 -> def.blocksProjectiles = false
                19 -> def.interactive = readUnsignedByte()
                21 -> def.contouredGround = 1
                22 -> def.nonFlatShading = true
                23 -> def.occludes = true
                // readId maps 65535 to -1.
                24 -> def.animation = readId()
                25 -> def.disposeAlpha = true
                27 -> def.clipType = 1
                28 -> def.decorDisplacement = readUnsignedByte()
                29 -> def.ambient = readByte()
                in 30..34 -> def.options[opcode - 30] = readOption(this)
                39 -> def.contrast = readByte()
                40 -> readColourPairs(this).let { def.originalColours = it.first; def.modifiedColours = it.second }
                41 -> readColourPairs(this).let { def.originalTextures = it.first; def.modifiedTextures = it.second }
                42 -> def.recolourPalette = readBytes(readUnsignedByte())
                60 -> def.mapIcon = readUnsignedShort()
                62 -> def.mirrored = true
                64 -> def.castsShadow = false
                65 -> def.scaleX = readUnsignedShort()
                66 -> def.scaleY = readUnsignedShort()
                67 -> def.scaleZ = readUnsignedShort()
                68 -> def.mapScene = readUnsignedShort()
                69 -> def.blockFlag = readUnsignedByte()
                // Signed 16-bit offsets, unlike the unsigned scales above.
                70 -> def.offsetX = readShort()
                71 -> def.offsetY = readShort()
                72 -> def.offsetZ = readShort()
                73 -> def.obstructsGround = true
                74 -> def.hollow = true
                75 -> def.supportItems = readUnsignedByte()
                // Same layout as npc opcodes 106 and 118: only 92 reads the default morph, between
                // varp and the table.
                77, 92 -> {
                    def.varbit = readId()
                    def.varp = readId()
                    if (opcode == 92) def.morphDefault = readId()
                    def.morphs = readMorphs()
                }
                78 -> {
                    def.ambientSound = readId()
                    def.soundRadius = readUnsignedByte()
                }
                // Two u16 delays, the radius (which replaces any from 78), then a u8 count and
                // that many u16 sound ids with no 65535 mapping.
                79 -> {
                    def.soundMinDelay = readUnsignedShort()
                    def.soundMaxDelay = readUnsignedShort()
                    def.soundRadius = readUnsignedByte()
                    def.sounds = readShorts(readUnsignedByte())
                }
                // 81 reads a u8 height and 93 a u16 height; 94 and 95 read none and keep whatever
                // contourHeight already holds.
                81 -> {
                    def.contouredGround = 2
                    def.contourHeight = readUnsignedByte()
                }
                82 -> def.unknown82 = true
                88 -> def.unknown88 = false
                89 -> def.randomAnimationStart = false
                90 -> def.unknown90 = true
                91 -> def.members = true
                93 -> {
                    def.contouredGround = 3
                    def.contourHeight = readUnsignedShort()
                }
                94 -> def.contouredGround = 4
                95 -> def.contouredGround = 5
                96 -> def.unknown96 = true
                97 -> def.unknown97 = true
                98 -> def.unknown98 = true
                99 -> {
                    def.cursor1Option = readUnsignedByte()
                    def.cursor1 = readUnsignedShort()
                }
                100 -> {
                    def.cursor2Option = readUnsignedByte()
                    def.cursor2 = readUnsignedShort()
                }
                101 -> def.unknown101 = readUnsignedByte()
                102 -> def.unknown102 = readUnsignedShort()
                // A later 249 replaces the whole map.
                249 -> def.params = readParams(this)
                else -> {
                }
            }
        }
    }
}
