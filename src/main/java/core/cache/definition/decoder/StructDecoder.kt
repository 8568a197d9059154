package core.cache.definition.decoder

import core.buffer.read.Reader
import core.cache.Cache
import core.cache.ConfigDecoder
import core.cache.definition.data.StructDefinition
import core.cache.readParams

/** Structs are the files of archive 26 of the config index, one file per struct id. */
class StructDecoder(cache: Cache) : ConfigDecoder<StructDefinition>(cache, 26) {
    override fun create() = StructDefinition()

    override fun read(def: StructDefinition, opcode: Int, buffer: Reader) {
        if (opcode == 249) def.params = readParams(buffer)
    }
}
