package core.cache.definition.data

import core.cache.Definition

/**
 * An object (location) of the 530 cache (index 16). Each field holds one opcode's value as the
 * file stores it, without the client's scaling; the comment names the opcode. Names starting
 * `unknown` are values whose use is not known.
 */
class ObjectDefinition : Definition {
    override var id: Int = -1
    var name: String = "null" // 2
    var models: IntArray? = null // 1 with modelTypes, else 5
    var modelTypes: IntArray? = null // 1
    var sizeX: Int = 1 // 14
    var sizeY: Int = 1 // 15

    /** 0 walkable (17), 1 (27), 2 blocks movement. */
    var clipType: Int = 2
    var blocksProjectiles: Boolean = true // 17, 18
    var interactive: Int = -1 // 19

    /** 0 flat, 1 (21), 2 (81), 3 (93), 4 (94), 5 (95). */
    var contouredGround: Int = 0
    var contourHeight: Int = -1 // 81 u8, 93 u16
    var nonFlatShading: Boolean = false // 22
    var occludes: Boolean = false // 23
    var animation: Int = -1 // 24
    var disposeAlpha: Boolean = false // 25
    var decorDisplacement: Int = 16 // 28
    var ambient: Int = 0 // 29, signed
    var contrast: Int = 0 // 39, signed
    var options: Array<String?> = arrayOfNulls<String>(5) // 30-34; null = no option
    var originalColours: ShortArray? = null // 40
    var modifiedColours: ShortArray? = null
    var originalTextures: ShortArray? = null // 41
    var modifiedTextures: ShortArray? = null
    var recolourPalette: ByteArray? = null // 42
    var mapIcon: Int = -1 // 60
    var mirrored: Boolean = false // 62
    var castsShadow: Boolean = true // 64
    var scaleX: Int = 128 // 65
    var scaleY: Int = 128 // 66
    var scaleZ: Int = 128 // 67
    var mapScene: Int = -1 // 68
    var blockFlag: Int = 0 // 69
    var offsetX: Int = 0 // 70, signed
    var offsetY: Int = 0 // 71, signed
    var offsetZ: Int = 0 // 72, signed
    var obstructsGround: Boolean = false // 73
    var hollow: Boolean = false // 74
    var supportItems: Int = -1 // 75
    var varbit: Int = -1 // 77, 92
    var varp: Int = -1 // 77, 92
    var morphDefault: Int = -1 // 92
    var morphs: IntArray? = null // 77, 92; -1 = none
    var ambientSound: Int = -1 // 78
    var soundRadius: Int = 0 // 78, 79
    var soundMinDelay: Int = 0 // 79
    var soundMaxDelay: Int = 0
    var sounds: IntArray? = null
    var unknown82: Boolean = false // 82
    var unknown88: Boolean = true // 88
    var randomAnimationStart: Boolean = true // 89
    var unknown90: Boolean = false // 90
    var members: Boolean = false // 91
    var unknown96: Boolean = false // 96
    var unknown97: Boolean = false // 97
    var unknown98: Boolean = false // 98
    var cursor1Option: Int = -1 // 99
    var cursor1: Int = -1
    var cursor2Option: Int = -1 // 100
    var cursor2: Int = -1
    var unknown101: Int = 0 // 101
    var unknown102: Int = -1 // 102
    var params: MutableMap<Long, Any>? = null // 249; values are String or Int
}
