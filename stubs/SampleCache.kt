// Stand-in for the game's own cache, which is not shipped: writes a small revision-530 cache with
// a few items, sprites, models, enums, structs, identity kits, npcs and objects. Every file is
// written here as the format's own bytes, not through the editor's encoders.
// Run: mvn -q compile exec:java [-Dexec.args=<folder>]   (default data/cache/)

import com.displee.cache.CacheLibrary
import com.displee.compress.CompressionType
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

/** Big-endian bytes of one definition; strings end with 0. */
private class Bytes {
    private val bytes = ByteArrayOutputStream()
    private val out = DataOutputStream(bytes)
    fun byte(vararg values: Int) = apply { values.forEach { out.writeByte(it) } }
    fun short(vararg values: Int) = apply { values.forEach { out.writeShort(it) } }
    fun int(value: Int) = apply { out.writeInt(value) }
    fun string(value: String) = apply { out.write(value.toByteArray(Charsets.ISO_8859_1)); out.writeByte(0) }
    fun medium(value: Int) = byte(value shr 16, value shr 8, value)
    fun done(): ByteArray = byte(0).bytes.toByteArray()
    fun raw(): ByteArray = bytes.toByteArray()
}

fun writeSampleCache(folder: String): CacheLibrary {
    val dir = File(folder).apply { mkdirs() }
    File(dir, "main_file_cache.dat2").createNewFile()
    File(dir, "main_file_cache.idx255").createNewFile()
    val library = CacheLibrary(dir.path + "/")
    while (!library.exists(19)) library.createIndex(CompressionType.NONE, 6, 0, true)

    // Items (index 19, archive id >>> 8, file id & 0xFF): model, name, cost, an option, a recolour, params.
    listOf("Bronze dagger", "Iron sword", "Lobster").forEachIndexed { id, name ->
        library.put(19, 0, id, Bytes().byte(1).short(100 + id).byte(2).string(name).byte(12).int(10 * (id + 1))
            .byte(35).string("Wield").byte(40).byte(1).short(6798, 1000 + id)
            .byte(249).byte(2).byte(0).medium(5).int(id).byte(1).medium(6).string("note $id").done())
    }
    library.put(19, 0, 3, Bytes().byte(2).string("Coins").byte(11).byte(12).int(1).done())

    // Sprites (index 8, one archive per sprite, named by its id): a 4x4 two-colour frame.
    for (id in 0..2) {
        val data = Bytes().byte(0)
        repeat(16) { data.byte(if (it % 5 == 0) 0 else 1 + (it + id) % 2) }
        data.byte(0xFF, 0, 0, 0, 0x80 + id * 40, 0xFF).short(4, 4).byte(2).short(0, 0, 4, 4, 1)
        library.put(8, id.toString(), data.raw())
    }

    // Models (index 7, one archive per model): opaque bytes, the editor only moves them.
    for (id in 0..1) library.put(7, id, 0, ByteArray(64) { (it * 7 + id).toByte() })

    // Enums (index 17): an int-to-string and an int-to-int enum.
    library.put(17, 0, 0, Bytes().byte(1, 'i'.code, 2, 's'.code, 3).string("none").byte(5).short(2)
        .int(1).string("Attack").int(2).string("Strength").done())
    library.put(17, 0, 1, Bytes().byte(1, 'i'.code, 2, 'i'.code, 4).int(-1).byte(6).short(2).int(0).int(50).int(1).int(75).done())

    // Structs (config index 2, archive 26) and identity kits (archive 3).
    for (id in 0..1) library.put(2, 26, id, Bytes().byte(249).byte(2).byte(0).medium(100).int(id * 10).byte(1).medium(101).string("struct $id").done())
    for (id in 0..2) library.put(2, 3, id, Bytes().byte(1, id).byte(2, 1).short(200 + id).byte(60).short(300 + id).done())

    // Npcs (index 18, archive id >>> 7) and objects (index 16, archive id >>> 8).
    listOf("Man", "Guard", "Cow").forEachIndexed { id, name ->
        library.put(18, 0, id, Bytes().byte(1, 2).short(400 + id, 410 + id).byte(2).string(name).byte(12, 1 + id % 2)
            .byte(30).string("Talk-to").byte(95).short(2 + id * 3).done())
    }
    listOf("Tree", "Door", "Bank booth").forEachIndexed { id, name ->
        library.put(16, 0, id, Bytes().byte(1, 1).short(500 + id).byte(10).byte(2).string(name).byte(14, 1 + id).byte(15, 1)
            .byte(30).string(if (id == 1) "Open" else "Use").done())
    }
    library.update()
    return library
}

fun main(args: Array<String>) {
    val folder = args.firstOrNull() ?: "data/cache/"
    writeSampleCache(folder).close()
    println("Sample cache written to ${File(folder).absolutePath}")
}
