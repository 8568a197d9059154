/*
 * Serialises an npc definition by testing each field against a reference default and writing an
 * opcode, with its payload, only for fields that differ. Every write passes through the op
 * extension. writeShorts, writeMorphs and writeCursor are built on op and are internal so that
 * ObjectEncoder imports and reuses them. The output ends with params and a 0 byte.
 */
package core.cache.definition.encoder

import core.buffer.write.Writer
import core.cache.DefinitionEncoder
import core.cache.writeColourPairs
import core.cache.writeOptions
import core.cache.writeParams
import core.cache.definition.data.NpcDefinition

/**
 * Writes only the opcodes whose values differ from a new [NpcDefinition]. The helpers are shared
 * with [ObjectEncoder].
 */
object NpcEncoder : DefinitionEncoder<NpcDefinition> {
    /**
     * Built once and only read; every comparison in encode uses this instance's values.
     */
    private val default = NpcDefinition()

    /**
     * Running inside with(writer) lets op and the other helpers be called as extensions on the
     * writer.
     */
    override fun encode(writer: Writer, definition: NpcDefinition) = with(writer) {
        val d = definition
        d.models?.let { writeShorts(1, it) }
        op(2, d.name != default.name) { writeString(d.name) }
        op(12, d.size != default.size) { writeByte(d.size) }
        writeOptions(this, 30, d.options, default.options)
        writeColourPairs(this, 40, d.originalColours, d.modifiedColours)
        writeColourPairs(this, 41, d.originalTextures, d.modifiedTextures)
        d.recolourPalette?.let { op(42) { writeByte(it.size); writeBytes(it) } }
        d.dialogueModels?.let { writeShorts(60, it) }
        // Opcodes 93, 107, 109 and 111 have no payload and are written only when their flag is
        // false; 99 is written when drawAbove is true.
        op(93, !d.drawMinimapDot)
        op(95, d.combatLevel != default.combatLevel) { writeShort(d.combatLevel) }
        op(97, d.scaleXZ != default.scaleXZ) { writeShort(d.scaleXZ) }
        op(98, d.scaleY != default.scaleY) { writeShort(d.scaleY) }
        op(99, d.drawAbove)
        op(100, d.ambient != default.ambient) { writeByte(d.ambient) }
        op(101, d.contrast != default.contrast) { writeByte(d.contrast) }
        op(102, d.headIcon != default.headIcon) { writeShort(d.headIcon) }
        op(103, d.rotation != default.rotation) { writeShort(d.rotation) }
        writeMorphs(106, 118, d.varbit, d.varp, d.morphDefault, d.morphs)
        op(107, !d.clickable)
        op(109, !d.slowWalk)
        op(111, !d.unknown111)
        // Paired values share one opcode, so a change in either half writes both halves.
        op(113, d.shadowColour1 != default.shadowColour1 || d.shadowColour2 != default.shadowColour2) {
            writeShort(d.shadowColour1)
            writeShort(d.shadowColour2)
        }
        op(114, d.shadowModifier1 != default.shadowModifier1 || d.shadowModifier2 != default.shadowModifier2) {
            writeByte(d.shadowModifier1)
            writeByte(d.shadowModifier2)
        }
        op(115, d.unknown115a != default.unknown115a || d.unknown115b != default.unknown115b) {
            writeByte(d.unknown115a)
            writeByte(d.unknown115b)
        }
        op(119, d.walkMask != default.walkMask) { writeByte(d.walkMask) }
        // The count is size / 4 and only whole groups of four bytes are written: 10 entries give a
        // count of 2 and 8 bytes, and the last 2 are dropped.
        d.translations?.let { op(121) { writeByte(it.size / 4); for (i in 0 until it.size / 4 * 4) writeByte(it[i]) } }
        op(122, d.unknown122 != default.unknown122) { writeShort(d.unknown122) }
        op(123, d.height != default.height) { writeShort(d.height) }
        op(125, d.respawnDirection != default.respawnDirection) { writeByte(d.respawnDirection) }
        op(127, d.renderAnimation != default.renderAnimation) { writeShort(d.renderAnimation) }
        op(128, d.movementSpeed != default.movementSpeed) { writeByte(d.movementSpeed) }
        val sounds = intArrayOf(d.idleSound, d.crawlSound, d.walkSound, d.runSound)
        // -1 marks an unset sound; all four sounds and the radius go out together once any sound
        // is set or the radius changes.
        op(134, sounds.any { it != -1 } || d.soundRadius != default.soundRadius) {
            sounds.forEach { writeShort(it) }
            writeByte(d.soundRadius)
        }
        writeCursor(135, d.cursor1Option, d.cursor1)
        writeCursor(136, d.cursor2Option, d.cursor2)
        op(137, d.attackCursor != default.attackCursor) { writeShort(d.attackCursor) }
        writeParams(this, d.params)
        writeByte(0)
    }

    /** Writes [opcode] and then [body] when [present]. */
    internal inline fun Writer.op(opcode: Int, present: Boolean = true, body: Writer.() -> Unit = {}) {
        // When present is false, body never runs, so its field reads and writes are skipped as
        // well.
        if (!present) return
        writeByte(opcode)
        body()
    }

    /** A u8 count then u16 ids. */
    internal fun Writer.writeShorts(opcode: Int, ids: IntArray) = op(opcode) {
        writeByte(ids.size)
        ids.forEach { writeShort(it) }
    }

    /**
     * Written as [withDefault] when [default] is set, else as [opcode]. Without [morphs] the table
     * holds a single -1, so a varbit or varp alone is still kept.
     */
    internal fun Writer.writeMorphs(opcode: Int, withDefault: Int, varbit: Int, varp: Int, default: Int, morphs: IntArray?) {
        if (morphs == null && varbit == -1 && varp == -1 && default == -1) return
        val ids = morphs?.takeIf { it.isNotEmpty() } ?: intArrayOf(-1)
        op(if (default != -1) withDefault else opcode) {
            writeShort(varbit)
            writeShort(varp)
            if (default != -1) writeShort(default)
            writeByte(ids.size - 1)
            ids.forEach { writeShort(it) }
        }
    }

    /**
     * Written when either the option or the cursor is not -1; the option goes as a byte and the
     * cursor as a short.
     */
    internal fun Writer.writeCursor(opcode: Int, option: Int, cursor: Int) = op(opcode, option != -1 || cursor != -1) {
        writeByte(option)
        writeShort(cursor)
    }
}
