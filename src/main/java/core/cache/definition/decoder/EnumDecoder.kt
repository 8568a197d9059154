/*
 * Decodes enum definitions from cache index 17, where an id packs the archive in its high bits and
 * the file in its low 8 bits. Each file is a run of opcode-tagged fields ended by a zero opcode,
 * which decode and getAllEnums both parse through read. forId memoizes results in the shared
 * DEFINITIONS map. The constructor stores itself in INSTANCE, so one decoder must be built before
 * INSTANCE is read.
 */
package core.cache.definition.decoder

import core.buffer.read.BufferReader
import core.buffer.read.Reader
import core.cache.Cache
import core.cache.DefinitionDecoder
import core.cache.definition.data.EnumDefinition

class EnumDecoder(cache: Cache) : DefinitionDecoder<EnumDefinition>(cache, 17) {
    init {
        INSTANCE = this
    }

    override fun create() = EnumDefinition()

    override fun getFile(id: Int): Int {
        // Example: id 0x1234 gives file 0x34 here and archive 0x12 from getArchive.
        return id and 0xFF
    }

    override fun getArchive(id: Int): Int {
        return id.ushr(8)
    }

    override fun read(def: EnumDefinition, opcode: Int, buffer: Reader) {
        when (opcode) {
            1 -> def.keyType = buffer.readByte().toByte().byteToChar()
            2 -> def.valueType = buffer.readByte().toByte().byteToChar()
            3 -> def.defaultString = buffer.readString()
            4 -> def.defaultInt = buffer.readInt()
            // Reads a short count, then that many int key and string value pairs; a repeated key
            // overwrites its value but keeps its first position, and a later opcode 5 or 6
            // replaces the whole map.
            5 -> {
                def.length = buffer.readShort()
                val map = LinkedHashMap<Int, String>()
                repeat(def.length) {
                    map[buffer.readInt()] = buffer.readString()
                }
                def.map = map
            }
            6 -> {
                def.length = buffer.readShort()
                val map = LinkedHashMap<Int, Int>()
                repeat(def.length) {
                    map[buffer.readInt()] = buffer.readInt()
                }
                def.map = map
            }
            else -> {
            }
        }
    }

    fun decode(id: Int): EnumDefinition? {
        val archive = getArchive(id)
        val file = getFile(id)
        val bs = cache.getFile(17, archive, file) ?: return null
        val buffer = BufferReader(bs)
        val def = create()
        while (true) {
            val opcode = buffer.readUnsignedByte()
            if (opcode == 0) break
            read(def, opcode, buffer)
        }
        def.id = id
        return def
    }

    fun getEnumDefinitionsSize(): Int {
        val archive = cache.lastArchiveId(17)
        val file = cache.lastFileId(17, archive)
        // Counts ids up to the last file of the last archive: archive 2 with last file 10 gives 2
        // * 256 + 11 = 523.
        return archive * 256 + (file + 1)
    }

    fun forId(id: Int): EnumDefinition {
        if (DEFINITIONS[id] != null) return DEFINITIONS[id]!!
        // A missing file still yields a default definition, and that default is cached too.
        val def = decode(id) ?: EnumDefinition(id)
        DEFINITIONS[id] = def
        return def
    }

    fun getAllEnums(): List<EnumDefinition> {
        val definitions = mutableListOf<EnumDefinition>()
        val archives = cache.getArchives(17)
        for (archiveId in archives) {
            for (fileId in 0..cache.lastFileId(17, archiveId)) {
                val data: ByteArray = cache.getFile(17, archiveId, fileId) ?: continue
                val buffer = BufferReader(data)
                val def = create()
                while (true) {
                    val opcode = buffer.readUnsignedByte()
                    if (opcode == 0) break
                    read(def, opcode, buffer)
                }
                // Rebuilds the packed id so it matches getArchive and getFile.
                def.id = (archiveId shl 8) + fileId
                definitions.add(def)
            }
        }
        return definitions
    }

    fun getAllDefinitions(): List<EnumDefinition> {
        // Unlike getAllEnums, this fills the cache and returns defaults for missing files.
        return (0 until getEnumDefinitionsSize()).map { forId(it) }
    }

    companion object {
        val DEFINITIONS = HashMap<Int, EnumDefinition>()

        lateinit var INSTANCE: EnumDecoder
    }
}
