package core.utils

object StringUtils {
    /** "1, 2, 3"; null gives an empty string. */
    fun intArrayToString(values: IntArray?): String = values?.joinToString(", ") ?: ""

    /** Null when the text is blank or any entry is not a number, so callers keep the old value. */
    fun parseIntArray(text: String?): IntArray? {
        if (text.isNullOrBlank()) return null
        val values = text.split(',').map { it.trim().toIntOrNull() ?: return null }
        return values.toIntArray()
    }

    /** Options joined by ';', an empty slot for a missing option: "Wield;;;;Drop". */
    fun optionsToString(options: Array<String?>): String = options.joinToString(";") { it ?: "" }

    /** Five slots read from [optionsToString]'s form; a blank slot is no option. Null for null text. */
    fun parseOptions(text: String?): Array<String?>? {
        if (text == null) return null
        val parts = text.split(';')
        return Array(5) { i -> parts.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() } }
    }

    /** Rows of the params Examples table: key, value, what the row shows. */
    val scripts: Array<Array<String>> = arrayOf(
        arrayOf("1", "10", "A number is stored as an int param."),
        arrayOf("2", "Some text", "Anything else is stored as a string param."),
        arrayOf("3", "-1", "Negative numbers are ints too."),
        arrayOf("16777215", "0", "Keys are 24-bit: 0 to 16777215."),
    )
}
