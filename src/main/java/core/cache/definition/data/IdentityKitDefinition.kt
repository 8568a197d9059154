package core.cache.definition.data

import core.cache.Definition

/** An identity kit of the config index: a body part a player's look is made of. */
class IdentityKitDefinition(override var id: Int = -1) : Definition {
    var bodyPartId = -1
    var models: IntArray? = null
    var nonSelectable = false
    var originalColours: ShortArray? = null
    var modifiedColours: ShortArray? = null
    var originalTextureColours: ShortArray? = null
    var modifiedTextureColours: ShortArray? = null
    var headModels = IntArray(5) { -1 }
}
