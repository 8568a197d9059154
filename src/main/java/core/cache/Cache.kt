package core.cache

import com.displee.cache.CacheLibrary

/**
 * Read access to a cache's files, by index, archive and file id.
 */
interface Cache {
    fun getFile(index: Int, archive: Int, file: Int): ByteArray?
    fun getArchives(index: Int): IntArray

    /** 0 when the index holds no archive. */
    fun lastArchiveId(index: Int): Int

    /** -1 when the archive holds no file. */
    fun lastFileId(index: Int, archive: Int): Int

    /** Writes the staged changes to disk; false when that failed. */
    fun update(): Boolean
}

/**
 * A [Cache] over the cache library. The keys path is kept for the encrypted map archives, which no
 * editor reads.
 */
class CacheDelegate(path: String, val keysPath: String) : Cache {
    val library = CacheLibrary(path)

    override fun getFile(index: Int, archive: Int, file: Int): ByteArray? =
        if (library.exists(index)) library.data(index, archive, file) else null

    override fun getArchives(index: Int): IntArray =
        if (library.exists(index)) library.index(index).archiveIds() else IntArray(0)

    override fun lastArchiveId(index: Int): Int = getArchives(index).maxOrNull() ?: 0

    override fun lastFileId(index: Int, archive: Int): Int {
        if (!library.exists(index)) return -1
        return library.index(index).archive(archive)?.fileIds()?.maxOrNull() ?: -1
    }

    override fun update(): Boolean = try {
        library.update()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/** The cache the open editors work on; set by [configureCacheDelegate]. */
var cache: Cache? = null

fun configureCacheDelegate(path: String, keysPath: String) {
    cache = CacheDelegate(path, keysPath)
}

// Named apart from the getter of `cache` above, which has the same JVM name.
@JvmName("requireCache")
fun getCache(): Cache = cache ?: throw IllegalStateException("No cache configured.")
