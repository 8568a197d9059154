package core.cache

import core.buffer.read.BufferReader
import core.buffer.read.Reader
import core.buffer.read.clientChar

/** A decoded definition, known by its id. */
interface Definition {
    var id: Int
}

/**
 * Decodes the definitions of one cache [index]. An id is split into archive and file by
 * [getArchive] and [getFile]; [getId] joins them again.
 */
abstract class DefinitionDecoder<T : Definition>(val cache: Cache, val index: Int) {
    abstract fun create(): T

    abstract fun read(def: T, opcode: Int, buffer: Reader)

    open fun getArchive(id: Int): Int = id ushr 8

    open fun getFile(id: Int): Int = id and 0xFF

    open fun getId(archive: Int, file: Int): Int = (archive shl 8) + file

    /** Reads opcodes into [def] until the 0 that ends a definition. */
    fun readLoop(def: T, buffer: Reader): T {
        while (true) {
            val opcode = buffer.readUnsignedByte()
            if (opcode == 0) break
            read(def, opcode, buffer)
        }
        return def
    }

    fun decode(data: ByteArray, id: Int): T = readLoop(create(), BufferReader(data)).also { it.id = id }

    /** The definition stored under [id], or null when the cache has no such file. */
    fun load(id: Int): T? = cache.getFile(index, getArchive(id), getFile(id))?.let { decode(it, id) }

    /** Every definition of the index, in archive and file order. */
    open fun getAll(): List<T> = cache.getArchives(index).flatMap { archive ->
        (0..cache.lastFileId(index, archive)).mapNotNull { file ->
            cache.getFile(index, archive, file)?.let { decode(it, getId(archive, file)) }
        }
    }

    fun Byte.byteToChar(): Char = clientChar(toInt() and 0xFF)
}

/** Definitions kept as the files of one [archive] of the config index (2), one file per id. */
abstract class ConfigDecoder<T : Definition>(cache: Cache, private val archive: Int) : DefinitionDecoder<T>(cache, 2) {
    override fun getArchive(id: Int) = archive

    override fun getFile(id: Int) = id

    override fun getAll() = (0..cache.lastFileId(index, archive)).mapNotNull { load(it) }
}

/** Opcode 249: a count, then for each entry a string flag, a 24-bit key and the value. */
fun readParams(buffer: Reader): MutableMap<Long, Any> {
    val params = LinkedHashMap<Long, Any>()
    repeat(buffer.readUnsignedByte()) {
        val isString = buffer.readUnsignedByte() == 1
        params[buffer.readMedium().toLong()] = if (isString) buffer.readString() else buffer.readInt()
    }
    return params
}

/** Recolour and retexture opcodes: a count, then original and modified colour pairs. */
fun readColourPairs(buffer: Reader): Pair<ShortArray, ShortArray> {
    val count = buffer.readUnsignedByte()
    val original = ShortArray(count)
    val modified = ShortArray(count)
    for (i in 0 until count) {
        original[i] = buffer.readUnsignedShort().toShort()
        modified[i] = buffer.readUnsignedShort().toShort()
    }
    return original to modified
}

/** An option string, where "Hidden" stands for no option. */
fun readOption(buffer: Reader): String? = buffer.readString().takeUnless { it.equals("Hidden", ignoreCase = true) }
