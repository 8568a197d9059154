package core.buffer.read

/**
 * The client's characters for the bytes 128 to 159; every other byte stands for the character
 * with the same code. A zero entry has no character and reads as '?'.
 */
val CLIENT_CHARACTERS = charArrayOf(
    '\u20AC', '\u0000', '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
    '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', '\u0000', '\u017D', '\u0000',
    '\u0000', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
    '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\u0000', '\u017E', '\u0178'
)

fun clientChar(value: Int): Char {
    if (value !in 128..159) return value.toChar()
    val char = CLIENT_CHARACTERS[value - 128]
    return if (char == '\u0000') '?' else char
}

class BufferReader(private val data: ByteArray) : Reader {
    var position = 0

    override fun readByte(): Int = data[position++].toInt()

    override fun readUnsignedByte(): Int = readByte() and 0xFF

    override fun readShort(): Int = readUnsignedShort().toShort().toInt()

    override fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()

    override fun readMedium(): Int = (readUnsignedByte() shl 16) or readUnsignedShort()

    override fun readInt(): Int = (readUnsignedShort() shl 16) or readUnsignedShort()

    /** A string ends at its zero byte. */
    override fun readString(): String {
        val builder = StringBuilder()
        while (true) {
            val value = readUnsignedByte()
            if (value == 0) return builder.toString()
            builder.append(clientChar(value))
        }
    }

    override fun readBytes(length: Int): ByteArray = data.copyOfRange(position, position + length).also { position += length }
}
