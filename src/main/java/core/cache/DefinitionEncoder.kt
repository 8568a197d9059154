package core.cache

import core.buffer.write.Writer

/**
 * Writes a definition as the opcodes its [DefinitionDecoder] reads, ending with 0.
 */
interface DefinitionEncoder<T> {
    fun encode(writer: Writer, definition: T)
}

/** Opcode 249, left out when there are no params. A String value is written as a string. */
fun writeParams(writer: Writer, params: Map<Long, Any>?) {
    if (params.isNullOrEmpty()) return
    writer.writeByte(249)
    writer.writeByte(params.size)
    for ((key, value) in params) {
        writer.writeByte(if (value is String) 1 else 0)
        writer.writeMedium(key.toInt())
        if (value is String) writer.writeString(value) else writer.writeInt(value.toString().toInt())
    }
}

/** A recolour or retexture opcode, left out when there are no pairs. */
fun writeColourPairs(writer: Writer, opcode: Int, original: ShortArray?, modified: ShortArray?) {
    if (original == null || modified == null || original.isEmpty()) return
    writer.writeByte(opcode)
    writer.writeByte(original.size)
    for (i in original.indices) {
        writer.writeShort(original[i].toInt())
        writer.writeShort(modified[i].toInt())
    }
}

/** Options from [firstOpcode] on that differ from [defaults]; a missing option is "Hidden". */
fun writeOptions(writer: Writer, firstOpcode: Int, options: Array<String?>, defaults: Array<String?>) {
    options.forEachIndexed { i, option ->
        if (option != defaults.getOrNull(i)) {
            writer.writeByte(firstOpcode + i)
            writer.writeString(option ?: "Hidden")
        }
    }
}
