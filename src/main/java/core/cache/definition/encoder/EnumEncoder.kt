/*
 * Serialises an enum definition as an opcode stream: header fields 1 to 4 go out only when they
 * differ from a fresh EnumDefinition, then the key-value map if there is one, then a 0 byte that
 * ends the definition.
 */
package core.cache.definition.encoder

import core.buffer.write.Writer
import core.buffer.write.clientByte
import core.cache.DefinitionEncoder
import core.cache.definition.data.EnumDefinition

/** Writes enums as EnumDecoder reads them; string values go as opcode 5, int values as 6. */
object EnumEncoder : DefinitionEncoder<EnumDefinition> {
    override fun encode(writer: Writer, definition: EnumDefinition) {
        val defaults = EnumDefinition()
        if (definition.keyType != defaults.keyType) { writer.writeByte(1); writer.writeByte(clientByte(definition.keyType)) }
        if (definition.valueType != defaults.valueType) { writer.writeByte(2); writer.writeByte(clientByte(definition.valueType)) }
        if (definition.defaultString != defaults.defaultString) { writer.writeByte(3); writer.writeString(definition.defaultString) }
        if (definition.defaultInt != defaults.defaultInt) { writer.writeByte(4); writer.writeInt(definition.defaultInt) }
        val map = definition.map
        if (map != null) {
            // The value kind comes from the first value only; an empty map counts as ints and
            // writes opcode 6 with a count of 0.
            val strings = map.values.firstOrNull() is String
            writer.writeByte(if (strings) 5 else 6)
            writer.writeShort(map.size)
            for ((key, value) in map) {
                writer.writeInt(key)
                if (strings) writer.writeString(value.toString()) else writer.writeInt(value.toString().toInt())
            }
        }
        // The 0 end byte is written even when nothing else was.
        writer.writeByte(0)
    }
}
