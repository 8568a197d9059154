// Stand-in for disio's writing buffer (see ../Buffer.kt): grows as it is written.
package com.displee.io.impl

import com.displee.io.Buffer

/**
 * Appends big-endian values to a byte array, at least 16 long, which ensure doubles or widens to
 * fit before each append.
 */
class OutputBuffer(capacity: Int) : Buffer(ByteArray(maxOf(capacity, 16))) {
    private fun ensure(extra: Int) {
        if (offset + extra > data.size) data = data.copyOf(maxOf(data.size * 2, offset + extra))
    }

    fun writeByte(value: Int): OutputBuffer {
        ensure(1)
        data[offset++] = value.toByte()
        return this
    }

    fun writeShort(value: Int): OutputBuffer = writeByte(value shr 8).writeByte(value)

    fun write24BitInt(value: Int): OutputBuffer = writeByte(value shr 16).writeShort(value)

    fun writeInt(value: Int): OutputBuffer = writeShort(value shr 16).writeShort(value)

    fun writeBigSmart(value: Int): OutputBuffer =
        if (value >= 0x8000) writeInt(value or Int.MIN_VALUE) else writeShort(value)

    fun writeBytes(bytes: ByteArray): OutputBuffer = writeBytes(bytes, 0, bytes.size)

    fun writeBytes(bytes: ByteArray, start: Int, length: Int): OutputBuffer {
        ensure(length)
        System.arraycopy(bytes, start, data, offset, length)
        offset += length
        return this
    }

    fun encryptXTEA(keys: IntArray, start: Int, end: Int) = xtea(keys, start, end, true)
}
