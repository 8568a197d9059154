package core.cache.definition.data

import core.cache.Definition

/**
 * An enum of index 17: a map from int keys to string values (opcode 5) or int values (opcode 6).
 * [length] is the entry count the file gave.
 */
class EnumDefinition(override var id: Int = -1) : Definition {
    var keyType = '\u0000'
    var valueType = '\u0000'
    var defaultString = "null"
    var defaultInt = 0
    var length = 0
    var map: Map<Int, Any>? = null
}
