package core.cache.definition.data

import core.cache.Definition

/** A struct of the config index: only params. */
class StructDefinition(override var id: Int = -1) : Definition {
    var params: MutableMap<Long, Any>? = null
}
