/*
 * Turns an identity kit into opcodes, skipping any value still at its unset state, and closes with
 * a 0 byte.
 */
package core.cache.definition.encoder

import core.buffer.write.Writer
import core.cache.DefinitionEncoder
import core.cache.definition.data.IdentityKitDefinition
import core.cache.writeColourPairs

/** Writes identity kits as IdentityKitDecoder reads them, leaving out default values. */
object IdentityKitEncoder : DefinitionEncoder<IdentityKitDefinition> {
    override fun encode(writer: Writer, definition: IdentityKitDefinition) {
        if (definition.bodyPartId != -1) { writer.writeByte(1); writer.writeByte(definition.bodyPartId) }
        definition.models?.let { models ->
            writer.writeByte(2)
            writer.writeByte(models.size)
            models.forEach { writer.writeShort(it) }
        }
        // This opcode carries no payload; its presence alone records that the kit is not
        // selectable.
        if (definition.nonSelectable) writer.writeByte(3)
        writeColourPairs(writer, 40, definition.originalColours, definition.modifiedColours)
        writeColourPairs(writer, 41, definition.originalTextureColours, definition.modifiedTextureColours)
        // Head model slot i gets opcode 60 + i, so slot 2 holding model 500 writes 62 then 500;
        // slots holding -1 are skipped.
        definition.headModels.forEachIndexed { i, model ->
            if (model != -1) { writer.writeByte(60 + i); writer.writeShort(model) }
        }
        writer.writeByte(0)
    }
}
