/*
 * Tests the NPC and object definition codecs by encoding a definition, decoding those bytes and
 * encoding the result again, which must give the same bytes. The stub cache holds no files, so the
 * decoders work only on the byte arrays passed to decode. Each test fills many fields so that many
 * encoder branches write their opcode, then spot-checks a few decoded fields. Extra round trips
 * cover values that cannot be set together in one definition.
 */
package core.cache.definition

import core.buffer.write.BufferWriter
import core.cache.Cache
import core.cache.Definition
import core.cache.DefinitionDecoder
import core.cache.DefinitionEncoder
import core.cache.definition.data.NpcDefinition
import core.cache.definition.data.ObjectDefinition
import core.cache.definition.decoder.NpcDecoder
import core.cache.definition.decoder.ObjectDecoder
import core.cache.definition.encoder.NpcEncoder
import core.cache.definition.encoder.ObjectEncoder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NpcObjectCodecTest {
    /**
     * Every lookup returns null, an empty array or no id, so any cache read a decoder makes finds
     * nothing.
     */
    private val cache = object : Cache {
        override fun getFile(index: Int, archive: Int, file: Int): ByteArray? = null
        override fun getArchives(index: Int) = IntArray(0)
        override fun lastArchiveId(index: Int) = 0
        override fun lastFileId(index: Int, archive: Int) = -1
        override fun update() = true
    }
    private val npcs = NpcDecoder(cache)
    private val objects = ObjectDecoder(cache)

    /**
     * Returns just the bytes written; a default definition comes out as the single byte 0, as the
     * test further down checks.
     */
    private fun <T> encode(encoder: DefinitionEncoder<T>, def: T) =
        BufferWriter(64).also { encoder.encode(it, def) }.toArray()

    /** Checks that the decoded definition encodes to the same bytes. */
    private fun <T : Definition> roundTrip(decoder: DefinitionDecoder<T>, encoder: DefinitionEncoder<T>, def: T): T {
        // Comparing re-encoded bytes means any field the decoder drops or misreads shows up as a
        // byte difference, not only the fields asserted afterwards.
        val bytes = encode(encoder, def)
        // Every decode in these tests uses the same id, 7.
        val decoded = decoder.decode(bytes, 7)
        assertArrayEquals(bytes, encode(encoder, decoded))
        return decoded
    }

    /**
     * One String value, one Int value, and a key of 0xABCDEF, which needs more than 16 bits.
     */
    private val testParams: MutableMap<Long, Any> = mutableMapOf(5L to "str", 0xABCDEFL to -42)
    /**
     * One array shared by all four colour and texture fields; the -2 checks that negative shorts
     * keep their sign.
     */
    private val shorts = shortArrayOf(1, -2)

    @Test
    fun `npc with every opcode survives a round trip`() {
        val npc = NpcDefinition().apply {
            // 65000 is above 32767, the largest signed 16-bit value, and options sets only slots 0
            // and 4, leaving the slots between unset.
            models = intArrayOf(100, 65000); name = "Guard"; size = 2; options[0] = "Talk-to"; options[4] = "Examine"
            originalColours = shorts; modifiedColours = shorts; originalTextures = shorts; modifiedTextures = shorts
            recolourPalette = byteArrayOf(-1, 3); dialogueModels = intArrayOf(9); drawMinimapDot = false
            combatLevel = 21; scaleXZ = 100; scaleY = 140; drawAbove = true; ambient = -5; contrast = 7
            headIcon = 3; rotation = 64; varbit = 12; varp = -1; morphs = intArrayOf(4, -1)
            clickable = false; slowWalk = false; unknown111 = false; shadowColour1 = 500; shadowColour2 = 9
            shadowModifier1 = -1; shadowModifier2 = 2; unknown115a = 3; unknown115b = 4; walkMask = -3
            translations = intArrayOf(1, -5, 0, 7); unknown122 = 2; height = 40; respawnDirection = -2
            renderAnimation = 1426; movementSpeed = 2; idleSound = 1; runSound = 4; soundRadius = 5
            cursor1Option = 1; cursor1 = 42; cursor2Option = 2; cursor2 = 43; attackCursor = 44; params = testParams
        }
        val decoded = roundTrip(npcs, NpcEncoder, npc)
        assertEquals("Guard", decoded.name)
        assertEquals(65000, decoded.models!![1])
        assertEquals("Examine", decoded.options[4])
        assertEquals(2, decoded.size)
        assertEquals(testParams, decoded.params)
        // morphDefault gets its own round trip, outside the fully filled definition.
        assertEquals(8, roundTrip(npcs, NpcEncoder, NpcDefinition().apply { morphDefault = 8 }).morphDefault)
    }

    @Test
    fun `object with every opcode survives a round trip`() {
        val obj = ObjectDefinition().apply {
            models = intArrayOf(1, 60000); modelTypes = intArrayOf(10, 22); name = "Door"; sizeX = 2; sizeY = 3
            clipType = 1; blocksProjectiles = false; interactive = 1; contouredGround = 2; contourHeight = 200
            nonFlatShading = true; occludes = true; animation = 900; disposeAlpha = true; decorDisplacement = 8
            ambient = -10; contrast = 20; options[1] = "Open"; originalColours = shorts; modifiedColours = shorts
            originalTextures = shorts; modifiedTextures = shorts; recolourPalette = byteArrayOf(5); mapIcon = 3
            mirrored = true; castsShadow = false; scaleX = 1; scaleY = 2; scaleZ = 3; mapScene = 4; blockFlag = 5
            offsetX = -6; offsetY = 7; offsetZ = -8; obstructsGround = true; hollow = true; supportItems = 1
            varbit = 2; varp = 3; morphDefault = 9; morphs = intArrayOf(1, -1); ambientSound = 11; soundRadius = 12
            soundMinDelay = 13; soundMaxDelay = 14; sounds = intArrayOf(15); unknown82 = true; unknown88 = false
            randomAnimationStart = false; unknown90 = true; members = true; unknown96 = true; unknown97 = true
            unknown98 = true; cursor1Option = 1; cursor1 = 2; cursor2Option = 3; cursor2 = 4; unknown101 = 5
            unknown102 = 6; params = testParams
        }
        val decoded = roundTrip(objects, ObjectEncoder, obj)
        assertEquals("Door", decoded.name)
        assertEquals(60000, decoded.models!![1])
        assertEquals("Open", decoded.options[1])
        assertEquals(3, decoded.sizeY)
        assertEquals(testParams, decoded.params)
        // Opcodes excluded by those above: 5, 17, 77, other contour types.
        assertNull(roundTrip(objects, ObjectEncoder, ObjectDefinition().apply { models = intArrayOf(8); clipType = 0; varp = 1 }).modelTypes)
        // Besides the 2 used above, contour types 1, 3, 4 and 5 each round-trip with a height of
        // 300.
        for (type in listOf(1, 3, 4, 5)) {
            val ground = ObjectDefinition().apply { contouredGround = type; contourHeight = 300 }
            assertEquals(type, roundTrip(objects, ObjectEncoder, ground).contouredGround)
        }
    }

    @Test
    fun `a default definition encodes to a single 0`() {
        // With every field at its default, no opcode is written, only the 0 that ends the opcode
        // list.
        assertArrayEquals(byteArrayOf(0), encode(NpcEncoder, NpcDefinition()))
        assertArrayEquals(byteArrayOf(0), encode(ObjectEncoder, ObjectDefinition()))
    }

    @Test
    fun `a hidden option decodes to null`() {
        // Opcode 30 gives option 0 the text "A" and opcode 31 gives option 1 "hIdDeN", each ending
        // in a 0 byte, and the final 0 ends the definition. Both decoders turn the mixed-case word
        // into null, so their match ignores case.
        val bytes = byteArrayOf(30, 'A'.code.toByte(), 0, 31, *"hIdDeN".toByteArray(), 0, 0)
        val npc = npcs.decode(bytes, 1)
        assertEquals("A", npc.options[0])
        assertNull(npc.options[1])
        assertNull(objects.decode(bytes, 1).options[1])
    }
}
