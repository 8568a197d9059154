/*
 * Decodes identity kit definitions from archive 3 of the config index: create gives a blank
 * IdentityKitDefinition and each read call fills the fields of one opcode from the buffer.
 */
package core.cache.definition.decoder

import core.buffer.read.Reader
import core.cache.Cache
import core.cache.ConfigDecoder
import core.cache.definition.data.IdentityKitDefinition
import core.cache.readColourPairs

/** Identity kits are the files of archive 3 of the config index, one file per kit id. */
class IdentityKitDecoder(cache: Cache) : ConfigDecoder<IdentityKitDefinition>(cache, 3) {
    override fun create() = IdentityKitDefinition()

    override fun read(def: IdentityKitDefinition, opcode: Int, buffer: Reader) {
        when (opcode) {
            1 -> def.bodyPartId = buffer.readUnsignedByte()
            // A u8 count, then that many u16 model ids.
            2 -> def.models = IntArray(buffer.readUnsignedByte()) { buffer.readUnsignedShort() }
            // Flag opcode: it reads no bytes.
            3 -> def.nonSelectable = true
            // First of the pair goes to the original colours, second to their replacements.
            40 -> readColourPairs(buffer).let { def.originalColours = it.first; def.modifiedColours = it.second }
            41 -> readColourPairs(buffer).let { def.originalTextureColours = it.first; def.modifiedTextureColours = it.second }
            in 60..64 -> def.headModels[opcode - 60] = buffer.readUnsignedShort()
            else -> {
            }
        }
    }
}
