package core.buffer.write

import core.buffer.read.CLIENT_CHARACTERS

/** The byte the client reads as [char]; a character it has no byte for is written as '?'. */
fun clientByte(char: Char): Int {
    val index = CLIENT_CHARACTERS.indexOf(char)
    return when {
        char != '\u0000' && index >= 0 -> 128 + index
        char.code in 1..127 || char.code in 160..255 -> char.code
        else -> '?'.code
    }
}

/**
 * A growing buffer: [capacity] is only the starting size.
 */
class BufferWriter(capacity: Int) : Writer {
    private var data = ByteArray(maxOf(capacity, 16))
    private var position = 0

    override fun writeByte(value: Int) {
        if (position == data.size) data = data.copyOf(data.size * 2)
        data[position++] = value.toByte()
    }

    override fun writeShort(value: Int) {
        writeByte(value shr 8)
        writeByte(value)
    }

    override fun writeMedium(value: Int) {
        writeByte(value shr 16)
        writeShort(value)
    }

    override fun writeInt(value: Int) {
        writeShort(value shr 16)
        writeShort(value)
    }

    override fun writeString(value: String) {
        value.forEach { writeByte(clientByte(it)) }
        writeByte(0)
    }

    override fun writeBytes(bytes: ByteArray) = bytes.forEach { writeByte(it.toInt()) }

    fun toArray(): ByteArray = data.copyOf(position)
}
