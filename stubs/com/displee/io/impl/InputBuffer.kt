// Stand-in for disio's reading buffer (see ../Buffer.kt): the reads rs-cache-library makes.
package com.displee.io.impl

import com.displee.io.Buffer

class InputBuffer(data: ByteArray) : Buffer(data) {
    fun readByte(): Byte = data[offset++]

    fun readUnsignedByte(): Int = readByte().toInt() and 0xFF

    fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()

    fun read24BitInt(): Int = (readUnsignedByte() shl 16) or readUnsignedShort()

    fun readInt(): Int = (readUnsignedShort() shl 16) or readUnsignedShort()

    /** A short when the top bit of the next byte is clear, otherwise an int without that bit. */
    fun readBigSmart(): Int = if (data[offset] < 0) readInt() and 0x7FFFFFFF else readUnsignedShort()

    fun readBytes(length: Int): ByteArray = data.copyOfRange(offset, offset + length).also { offset += length }

    fun readBytes(target: ByteArray) {
        System.arraycopy(data, offset, target, 0, target.size)
        offset += target.size
    }

    fun decryptXTEA(keys: IntArray, start: Int, end: Int) = xtea(keys, start, end, false)
}
