/*
 * Encodes a struct as just its params block followed by the 0 end byte; no other field is written.
 */
package core.cache.definition.encoder

import core.buffer.write.Writer
import core.cache.DefinitionEncoder
import core.cache.definition.data.StructDefinition
import core.cache.writeParams

object StructEncoder : DefinitionEncoder<StructDefinition> {
    override fun encode(writer: Writer, definition: StructDefinition) {
        writeParams(writer, definition.params)
        writer.writeByte(0)
    }
}
