// Stand-in for the `disio` library (com.displee:disio), which no registry serves. It holds only the
// members that rs-cache-library calls, each doing the real work on a big-endian byte array.
package com.displee.io

import java.math.BigInteger

abstract class Buffer(protected var data: ByteArray) {
    var offset = 0

    fun raw(): ByteArray = data

    fun remaining(): Int = data.size - offset

    fun array(start: Int = 0, end: Int = offset): ByteArray = data.copyOfRange(start, end)

    companion object {
        const val XTEA_DELTA = -0x61c88647
        const val XTEA_ROUNDS = 32

        fun cryptRSA(data: ByteArray, exponent: BigInteger, modulus: BigInteger): ByteArray =
            BigInteger(data).modPow(exponent, modulus).toByteArray()
    }

    /** Reads the big-endian int at [position] of the backing array. */
    protected fun intAt(position: Int): Int =
        (data[position].toInt() and 0xFF shl 24) or (data[position + 1].toInt() and 0xFF shl 16) or
            (data[position + 2].toInt() and 0xFF shl 8) or (data[position + 3].toInt() and 0xFF)

    protected fun putIntAt(position: Int, value: Int) {
        for (i in 0 until 4) data[position + i] = (value shr (24 - 8 * i)).toByte()
    }

    /** XTEA over each whole 8-byte block between [start] and [end], in place. */
    protected fun xtea(keys: IntArray, start: Int, end: Int, encrypt: Boolean) {
        var position = start
        while (position + 8 <= end) {
            var v0 = intAt(position)
            var v1 = intAt(position + 4)
            if (encrypt) {
                var sum = 0
                repeat(XTEA_ROUNDS) {
                    v0 += (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + keys[sum and 3])
                    sum += XTEA_DELTA
                    v1 += (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + keys[(sum ushr 11) and 3])
                }
            } else {
                var sum = XTEA_DELTA * XTEA_ROUNDS
                repeat(XTEA_ROUNDS) {
                    v1 -= (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + keys[(sum ushr 11) and 3])
                    sum -= XTEA_DELTA
                    v0 -= (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + keys[sum and 3])
                }
            }
            putIntAt(position, v0)
            putIntAt(position + 4, v1)
            position += 8
        }
    }
}
