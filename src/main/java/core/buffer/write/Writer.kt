package core.buffer.write

/**
 * Big-endian writes of a definition's bytes, matching [core.buffer.read.Reader].
 */
interface Writer {
    fun writeByte(value: Int)
    fun writeShort(value: Int)
    fun writeMedium(value: Int)
    fun writeInt(value: Int)
    fun writeString(value: String)
    fun writeBytes(bytes: ByteArray)
}
