package core.cache

import com.displee.cache.CacheLibrary
import core.buffer.write.BufferWriter
import java.io.File

/**
 * Moves single definitions between the cache, .dat files and memory, as their encoder writes them.
 */
class AssetManager<T : Definition>(
    private val library: CacheLibrary,
    private val decoder: DefinitionDecoder<T>,
    private val encoder: DefinitionEncoder<T>,
) {
    fun encode(definition: T): ByteArray = BufferWriter(4096).also { encoder.encode(it, definition) }.toArray()

    fun exportSingleToDat(definition: T, file: File) = file.writeBytes(encode(definition))

    /** The definition keeps the id it had; the caller assigns one. */
    fun importSingleFromDat(file: File): T = decoder.decode(file.readBytes(), -1)

    fun applySingleToCache(definition: T, id: Int) {
        library.put(decoder.index, decoder.getArchive(id), decoder.getFile(id), encode(definition))
        library.update()
    }
}
