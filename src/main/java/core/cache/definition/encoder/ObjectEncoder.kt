/*
 * Serialises an object definition using the op gate and the helpers borrowed from NpcEncoder,
 * comparing each field with a fresh reference definition. Several opcodes are derived rather than
 * copied: the clip type picks between 17 and 27, contouredGround picks one of five opcodes, and
 * the presence of models and types decides between opcodes 1 and 5. It finishes with params and a
 * 0 byte.
 */
package core.cache.definition.encoder

import core.buffer.write.Writer
import core.cache.DefinitionEncoder
import core.cache.writeColourPairs
import core.cache.writeOptions
import core.cache.writeParams
import core.cache.definition.data.ObjectDefinition
import core.cache.definition.encoder.NpcEncoder.op
import core.cache.definition.encoder.NpcEncoder.writeCursor
import core.cache.definition.encoder.NpcEncoder.writeMorphs
import core.cache.definition.encoder.NpcEncoder.writeShorts

/**
 * Writes only the opcodes whose values differ from a new [ObjectDefinition]. Some combinations
 * have no opcodes: clip type 0 always blocks no projectiles, and a contour height is only kept
 * with contoured-ground types 2 and 3.
 */
object ObjectEncoder : DefinitionEncoder<ObjectDefinition> {
    private val default = ObjectDefinition()

    override fun encode(writer: Writer, definition: ObjectDefinition) = with(writer) {
        val d = definition
        val models = d.models
        val types = d.modelTypes
        // Opcode 1 pairs each model short with a type byte; a model without a matching type gets
        // 10, so three models with two types write type 10 for the third.
        if (models != null && types != null) {
            op(1) {
                writeByte(models.size)
                models.forEachIndexed { i, model ->
                    writeShort(model)
                    writeByte(types.getOrElse(i) { 10 })
                }
            }
        }
        op(2, d.name != default.name) { writeString(d.name) }
        // Models without types go out as opcode 5; types without models are not written at all.
        if (models != null && types == null) writeShorts(5, models)
        op(14, d.sizeX != default.sizeX) { writeByte(d.sizeX) }
        op(15, d.sizeY != default.sizeY) { writeByte(d.sizeY) }
        // Clip type 0 writes 17 and clip type 1 writes 27; any other clip type writes neither.
        op(17, d.clipType == 0)
        op(18, !d.blocksProjectiles && d.clipType != 0)
        op(19, d.interactive != default.interactive) { writeByte(d.interactive) }
        // A value of 0 or above 5 writes nothing; type 2 stores the contour height as a byte and
        // type 3 as a short.
        when (d.contouredGround) {
            1 -> op(21)
            2 -> op(81) { writeByte(d.contourHeight) }
            3 -> op(93) { writeShort(d.contourHeight) }
            4 -> op(94)
            5 -> op(95)
        }
        op(22, d.nonFlatShading)
        op(23, d.occludes)
        op(24, d.animation != default.animation) { writeShort(d.animation) }
        op(25, d.disposeAlpha)
        op(27, d.clipType == 1)
        op(28, d.decorDisplacement != default.decorDisplacement) { writeByte(d.decorDisplacement) }
        op(29, d.ambient != default.ambient) { writeByte(d.ambient) }
        writeOptions(this, 30, d.options, default.options)
        op(39, d.contrast != default.contrast) { writeByte(d.contrast) }
        writeColourPairs(this, 40, d.originalColours, d.modifiedColours)
        writeColourPairs(this, 41, d.originalTextures, d.modifiedTextures)
        d.recolourPalette?.let { op(42) { writeByte(it.size); writeBytes(it) } }
        op(60, d.mapIcon != default.mapIcon) { writeShort(d.mapIcon) }
        op(62, d.mirrored)
        // Written when the object casts no shadow.
        op(64, !d.castsShadow)
        op(65, d.scaleX != default.scaleX) { writeShort(d.scaleX) }
        op(66, d.scaleY != default.scaleY) { writeShort(d.scaleY) }
        op(67, d.scaleZ != default.scaleZ) { writeShort(d.scaleZ) }
        op(68, d.mapScene != default.mapScene) { writeShort(d.mapScene) }
        op(69, d.blockFlag != default.blockFlag) { writeByte(d.blockFlag) }
        op(70, d.offsetX != default.offsetX) { writeShort(d.offsetX) }
        op(71, d.offsetY != default.offsetY) { writeShort(d.offsetY) }
        op(72, d.offsetZ != default.offsetZ) { writeShort(d.offsetZ) }
        op(73, d.obstructsGround)
        op(74, d.hollow)
        op(75, d.supportItems != default.supportItems) { writeByte(d.supportItems) }
        // Morphs use opcode 77, or 92 when a default morph is set.
        writeMorphs(77, 92, d.varbit, d.varp, d.morphDefault, d.morphs)
        // The radius is shared by 78 and 79; 78 also carries it when there is no 79.
        op(78, d.ambientSound != -1 || (d.soundRadius != 0 && d.sounds == null)) {
            // Opcode 78 writes the ambient sound and then the radius, so a radius that is set
            // without any sounds list still reaches the stream here.
            writeShort(d.ambientSound)
            writeByte(d.soundRadius)
        }
        // Opcode 79 repeats the radius after the two delays; a null sounds list writes a count of
        // 0, so the delays alone are still kept.
        op(79, d.sounds != null || d.soundMinDelay != 0 || d.soundMaxDelay != 0) {
            writeShort(d.soundMinDelay)
            writeShort(d.soundMaxDelay)
            writeByte(d.soundRadius)
            val sounds = d.sounds ?: IntArray(0)
            writeByte(sounds.size)
            sounds.forEach { writeShort(it) }
        }
        op(82, d.unknown82)
        // Opcodes 88 and 89 are written when their flags are false.
        op(88, !d.unknown88)
        op(89, !d.randomAnimationStart)
        op(90, d.unknown90)
        op(91, d.members)
        op(96, d.unknown96)
        op(97, d.unknown97)
        op(98, d.unknown98)
        writeCursor(99, d.cursor1Option, d.cursor1)
        writeCursor(100, d.cursor2Option, d.cursor2)
        op(101, d.unknown101 != default.unknown101) { writeByte(d.unknown101) }
        op(102, d.unknown102 != default.unknown102) { writeShort(d.unknown102) }
        writeParams(this, d.params)
        // The 0 byte ends the object.
        writeByte(0)
    }
}
