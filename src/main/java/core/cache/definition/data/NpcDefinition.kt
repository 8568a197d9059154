package core.cache.definition.data

import core.cache.Definition

/**
 * An npc of the 530 cache (index 18). Each field holds one opcode's value as the file stores it,
 * without the client's scaling; the comment names the opcode. Names starting `unknown` are values
 * whose use is not known.
 */
class NpcDefinition : Definition {
    override var id: Int = -1
    var name: String = "null" // 2
    var models: IntArray? = null // 1
    var size: Int = 1 // 12
    var options: Array<String?> = arrayOfNulls<String>(5) // 30-34; null = no option
    var originalColours: ShortArray? = null // 40
    var modifiedColours: ShortArray? = null
    var originalTextures: ShortArray? = null // 41
    var modifiedTextures: ShortArray? = null
    var recolourPalette: ByteArray? = null // 42
    var dialogueModels: IntArray? = null // 60
    var drawMinimapDot: Boolean = true // 93
    var combatLevel: Int = -1 // 95
    var scaleXZ: Int = 128 // 97
    var scaleY: Int = 128 // 98
    var drawAbove: Boolean = false // 99
    var ambient: Int = 0 // 100, signed
    var contrast: Int = 0 // 101, signed
    var headIcon: Int = -1 // 102
    var rotation: Int = 32 // 103
    var varbit: Int = -1 // 106, 118
    var varp: Int = -1 // 106, 118
    var morphDefault: Int = -1 // 118
    var morphs: IntArray? = null // 106, 118; -1 = none
    var clickable: Boolean = true // 107
    var slowWalk: Boolean = true // 109
    var unknown111: Boolean = true // 111
    var shadowColour1: Int = 0 // 113
    var shadowColour2: Int = 0
    var shadowModifier1: Int = -96 // 114, signed
    var shadowModifier2: Int = -16
    var unknown115a: Int = 0 // 115
    var unknown115b: Int = 0
    var walkMask: Int = 0 // 119, signed

    /** Opcode 121: for each translated model, its index then x, y and z offsets (signed). */
    var translations: IntArray? = null
    var unknown122: Int = -1 // 122
    var height: Int = -1 // 123
    var respawnDirection: Int = 7 // 125, signed
    var renderAnimation: Int = -1 // 127
    var movementSpeed: Int = 0 // 128
    var idleSound: Int = -1 // 134
    var crawlSound: Int = -1
    var walkSound: Int = -1
    var runSound: Int = -1
    var soundRadius: Int = 0
    var cursor1Option: Int = -1 // 135
    var cursor1: Int = -1
    var cursor2Option: Int = -1 // 136
    var cursor2: Int = -1
    var attackCursor: Int = -1 // 137
    var params: MutableMap<Long, Any>? = null // 249; values are String or Int
}
