package core.cache.definition.decoder

import core.buffer.read.Reader
import core.cache.Cache
import core.cache.DefinitionDecoder
import core.cache.definition.data.StructDefinition
import core.cache.readParams

/** Structs are the files of archive 26 of the config index, one file per struct id. */
class StructDecoder(cache: Cache) : DefinitionDecoder<StructDefinition>(cache, 2) {
    override fun create() = StructDefinition()

    override fun getArchive(id: Int) = 26

    override fun getFile(id: Int) = id

    override fun getAll() = (0..cache.lastFileId(index, 26)).mapNotNull { load(it) }

    override fun read(def: StructDefinition, opcode: Int, buffer: Reader) {
        if (opcode == 249) def.params = readParams(buffer)
    }
}
