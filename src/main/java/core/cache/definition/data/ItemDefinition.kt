/*
 * Holds an item's fields with the client's defaults, lets an editor read and set the two colour
 * tables as text, and makes deep copies. The text properties are computed from the paired arrays
 * on every get and replace both arrays on every set, so the arrays stay the only stored form of
 * the pairs.
 */
package core.cache.definition.data

import core.cache.Definition

/**
 * An item of index 19, with the client's defaults. [extras] holds notes kept beside the item; the
 * cache does not store them.
 */
class ItemDefinition : Definition, Cloneable {
    override var id = -1
    var name = "null"
    var modelId = 0
    var spriteScale = 2000
    var spritePitch = 0
    var spriteCameraRoll = 0
    var spriteCameraYaw = 0
    var spriteTranslateX = 0
    var spriteTranslateY = 0
    var stackable = 0
    var cost = 1
    var members = false
    var multiStackSize = -1
    var primaryMaleModel = -1
    var secondaryMaleModel = -1
    var tertiaryMaleModel = -1
    var primaryFemaleModel = -1
    var secondaryFemaleModel = -1
    var tertiaryFemaleModel = -1
    var primaryMaleDialogueHead = -1
    var secondaryMaleDialogueHead = -1
    var primaryFemaleDialogueHead = -1
    var secondaryFemaleDialogueHead = -1
    var floorOptions: Array<String?> = arrayOf(null, null, "Take", null, null)
    var options: Array<String?> = arrayOf(null, null, null, null, "Drop")
    var originalColours: ShortArray? = null
    var modifiedColours: ShortArray? = null
    var originalTextureColours: ShortArray? = null
    var modifiedTextureColours: ShortArray? = null
    var recolourPalette: ByteArray? = null
    var exchangeable = false
    var dummyItem = 0
    var noteId = -1
    var notedTemplateId = -1
    var stackIds: IntArray? = null
    var stackAmounts: IntArray? = null
    var floorScaleX = 128
    var floorScaleY = 128
    var floorScaleZ = 128
    var ambience = 0
    var diffusion = 0
    var team = 0
    var lendId = -1
    var lendTemplateId = -1
    var maleWieldX = 0
    var maleWieldY = 0
    var maleWieldZ = 0
    var femaleWieldX = 0
    var femaleWieldY = 0
    var femaleWieldZ = 0
    var primaryCursorOpcode = -1
    var primaryCursor = -1
    var secondaryCursorOpcode = -1
    var secondaryCursor = -1
    var primaryInterfaceCursorOpcode = -1
    var primaryInterfaceCursor = -1
    var secondaryInterfaceCursorOpcode = -1
    var secondaryInterfaceCursor = -1
    var pickSizeShift = 0
    var singleNoteId = -1
    var singleNoteTemplateId = -1
    var params: MutableMap<Long, Any>? = null
    var extras: Map<String, Any>? = hashMapOf()

    /** The opcode 40 pairs as "original=modified" text, e.g. "6798=1234, 10=20". */
    var changedModelColors: String?
        get() = pairsToString(originalColours, modifiedColours)
        set(value) = parsePairs(value).let { originalColours = it?.first; modifiedColours = it?.second }

    /** The opcode 41 pairs, written as [changedModelColors]. */
    var changedTextureColors: String?
        get() = pairsToString(originalTextureColours, modifiedTextureColours)
        set(value) = parsePairs(value).let { originalTextureColours = it?.first; modifiedTextureColours = it?.second }

    /** A copy that shares no array or map with this item. */
    public override fun clone(): Any = (super.clone() as ItemDefinition).also {
        // Array and map fields are copied one by one, because super.clone copies only their
        // references; without this, editing a clone's options would change this item's options
        // too.
        it.floorOptions = floorOptions.copyOf()
        it.options = options.copyOf()
        it.originalColours = originalColours?.copyOf()
        it.modifiedColours = modifiedColours?.copyOf()
        it.originalTextureColours = originalTextureColours?.copyOf()
        it.modifiedTextureColours = modifiedTextureColours?.copyOf()
        it.recolourPalette = recolourPalette?.copyOf()
        it.stackIds = stackIds?.copyOf()
        it.stackAmounts = stackAmounts?.copyOf()
        // The copies are HashMaps, so a LinkedHashMap of params, like the one readParams builds,
        // loses its insertion order in the copy.
        it.params = params?.let { map -> HashMap(map) }
        it.extras = extras?.let { map -> HashMap(map) }
    }

    /**
     * Each value is masked to 0..65535, so a stored short of -1 shows as 65535, and a null array
     * gives an empty string. The modified array is read at the same index, so it must be at least
     * as long as the original array.
     */
    private fun pairsToString(original: ShortArray?, modified: ShortArray?): String =
        original?.indices?.joinToString(", ") { "${original[it].toInt() and 0xFFFF}=${modified!![it].toInt() and 0xFFFF}" } ?: ""

    /** Entries that are not two numbers joined by '=' are left out; no entry gives null. */
    private fun parsePairs(text: String?): Pair<ShortArray, ShortArray>? {
        // Entries may be separated by commas or semicolons; "6798=1234; x=5, 10=20" gives original
        // [6798, 10] and modified [1234, 20], with the x entry left out.
        val pairs = text.orEmpty().split(',', ';').mapNotNull { entry ->
            val parts = entry.split('=').map { it.trim().toIntOrNull() }
            // toShort keeps the low 16 bits, so 65535 is stored as -1 and shows again as 65535.
            if (parts.size == 2 && parts[0] != null && parts[1] != null) parts[0]!!.toShort() to parts[1]!!.toShort() else null
        }
        // Empty or unparseable text gives null, which the setters then store in both arrays.
        if (pairs.isEmpty()) return null
        return ShortArray(pairs.size) { pairs[it].first } to ShortArray(pairs.size) { pairs[it].second }
    }
}
