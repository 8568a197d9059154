package core.buffer.read

/**
 * Big-endian reads over a definition's bytes, as the cache stores them.
 */
interface Reader {
    fun readByte(): Int
    fun readUnsignedByte(): Int
    fun readShort(): Int
    fun readUnsignedShort(): Int
    fun readMedium(): Int
    fun readInt(): Int
    fun readString(): String
    fun readBytes(length: Int): ByteArray
}
