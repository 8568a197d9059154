/*
 * Checks that the definition encoders write exactly what the decoders read. An item using every
 * opcode must re-encode to identical bytes, and a default item must encode to the lone end byte.
 * The colour text setter must fill and clear the recolour arrays, and a note item must keep only
 * its note fields. A clone must share no mutable state, and enums, structs and identity kits must
 * survive encode then decode. Decoders run over OneFile, a Cache that returns one settable byte
 * array for every request, so no cache folder is needed. The last test checks the string charset's
 * bytes 128 to 159.
 */
package core.cache.definition

import core.buffer.write.BufferWriter
import core.cache.Cache
import core.cache.DefinitionEncoder
import core.cache.definition.data.EnumDefinition
import core.cache.definition.data.IdentityKitDefinition
import core.cache.definition.data.ItemDefinition
import core.cache.definition.data.StructDefinition
import core.cache.definition.decoder.EnumDecoder
import core.cache.definition.decoder.IdentityKitDecoder
import core.cache.definition.decoder.ItemDecoder
import core.cache.definition.decoder.StructDecoder
import core.cache.definition.encoder.EnumEncoder
import core.cache.definition.encoder.IdentityKitEncoder
import core.cache.definition.encoder.ItemEncoder
import core.cache.definition.encoder.StructEncoder
import core.buffer.read.BufferReader
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ItemConfigCodecTest {
    /** Serves one file, as a cache holding only that file would. */
    private class OneFile(var bytes: ByteArray? = null) : Cache {
        /**
         * Every index, archive and file id gets the same bytes, so decode(0) reads whatever was
         * last set.
         */
        override fun getFile(index: Int, archive: Int, file: Int) = bytes
        override fun getArchives(index: Int) = intArrayOf(0)
        override fun lastArchiveId(index: Int) = 0
        override fun lastFileId(index: Int, archive: Int) = 0
        override fun update() = true
    }

    /**
     * item() passes bytes straight to decode with id 1.
     */
    private val items = ItemDecoder(OneFile())

    private fun item(bytes: ByteArray) = items.decode(bytes, 1)
    /**
     * The writer starts at 16 bytes. The full item below encodes to far more, so the writer has to
     * grow.
     */
    private fun itemBytes(item: ItemDefinition) = BufferWriter(16).also { ItemEncoder.write(it, item, ItemDefinition()) }.toArray()
    private fun <T> bytes(encoder: DefinitionEncoder<T>, def: T) = BufferWriter(16).also { encoder.encode(it, def) }.toArray()

    @Test
    fun `an item with every opcode encodes back to the same bytes`() {
        val item = ItemDefinition().apply {
            modelId = 1500; name = "Rune scimitar"; spriteScale = 1200; spritePitch = 300; spriteCameraRoll = 2
            spriteCameraYaw = 9; spriteTranslateX = -4; spriteTranslateY = 5; stackable = 1; cost = 32000; members = true
            multiStackSize = 3; primaryMaleModel = 10; secondaryMaleModel = 11; tertiaryMaleModel = 12
            primaryFemaleModel = 13; secondaryFemaleModel = 14; tertiaryFemaleModel = 15; primaryMaleDialogueHead = 16
            secondaryMaleDialogueHead = 17; primaryFemaleDialogueHead = 18; secondaryFemaleDialogueHead = 19
            floorOptions = arrayOf("Light", null, null, null, null); options = arrayOf(null, "Wield", null, null, null)
            changedModelColors = "6798=1000, 65535=2"; changedTextureColors = "3=4"; recolourPalette = byteArrayOf(1, -2)
            exchangeable = true; dummyItem = 1; noteId = 20; notedTemplateId = 799; stackIds = intArrayOf(0, 21, 0, 0, 0, 0, 0, 0, 0, 22)
            stackAmounts = intArrayOf(0, 2, 0, 0, 0, 0, 0, 0, 0, 1000); floorScaleX = 100; floorScaleY = 110; floorScaleZ = 120
            ambience = -10; diffusion = 30; team = 5; lendId = 23; lendTemplateId = 24; maleWieldX = -1; maleWieldY = 2
            maleWieldZ = 3; femaleWieldX = 4; femaleWieldY = -5; femaleWieldZ = 6; primaryCursorOpcode = 1; primaryCursor = 25
            secondaryCursorOpcode = 2; secondaryCursor = 26; primaryInterfaceCursorOpcode = 3; primaryInterfaceCursor = 27
            secondaryInterfaceCursorOpcode = 4; secondaryInterfaceCursor = 28; pickSizeShift = 2; singleNoteId = 29
            singleNoteTemplateId = 30; params = hashMapOf(1L to 5, 70000L to "text")
        }
        val bytes = itemBytes(item)
        val decoded = item(bytes)
        // Re-encoding the decoded item must give the same bytes, so any field the decoder drops or
        // changes fails here.
        assertArrayEquals(bytes, itemBytes(decoded))
        assertEquals("Rune scimitar", decoded.name)
        // Only slot 0 of floorOptions was set, so slot 2 stays null.
        assertEquals(listOf(null, "Light"), listOf(decoded.floorOptions[2], decoded.floorOptions[0]))
        assertEquals("Wield", decoded.options[1])
        // An explicitly null slot 4 reads back as null, unlike the default "Drop" shown in the
        // next test.
        assertNull(decoded.options[4])
        assertEquals("6798=1000, 65535=2", decoded.changedModelColors)
        // A key above 65535 (70000) and a string value both survive.
        assertEquals(mapOf(1L to 5, 70000L to "text"), decoded.params)
        // The negative translate comes back as -4, so the value is read signed.
        assertEquals(-4, decoded.spriteTranslateX)
    }

    @Test
    fun `defaults write only the end byte and read back as defaults`() {
        // Every field at its default is skipped, leaving only the end byte 0.
        assertArrayEquals(byteArrayOf(0), itemBytes(ItemDefinition()))
        val decoded = item(byteArrayOf(0))
        assertEquals("Drop", decoded.options[4])
        // The default colour text is the empty string, not null.
        assertEquals("", decoded.changedModelColors)
        assertEquals(emptyMap<String, Any>(), decoded.extras)
    }

    @Test
    fun `colour text sets the opcode 40 pairs, and text without pairs clears them`() {
        // "bad" has no '=' and is skipped, and spaces around '=' are allowed. The two remaining
        // pairs give originals 10, 30 and replacements 20, 40.
        val item = ItemDefinition().apply { changedModelColors = "10=20; bad; 30 = 40" }
        assertArrayEquals(shortArrayOf(10, 30), item.originalColours)
        assertArrayEquals(shortArrayOf(20, 40), item.modifiedColours)
        item.changedModelColors = ""
        assertNull(item.originalColours)
        // With the arrays cleared, no colour opcode is written, so only the end byte remains.
        assertArrayEquals(byteArrayOf(0), itemBytes(item))
    }

    @Test
    fun `a note item holds the noted item and the template only`() {
        val writer = BufferWriter(8)
        // The name set here is not carried into the note item.
        ItemEncoder.createNoteItem(writer, ItemDefinition().apply { name = "ignored"; noteId = 4151; notedTemplateId = 799 })
        val note = item(writer.toArray())
        // The name reads back as the text "null", not as a null reference.
        assertEquals(listOf(4151, 799, "null"), listOf(note.noteId, note.notedTemplateId, note.name))
    }

    @Test
    fun `a clone shares no arrays or maps with the original`() {
        val item = ItemDefinition().apply { changedModelColors = "1=2"; params = hashMapOf(1L to 1) }
        val clone = item.clone() as ItemDefinition
        // Each mutable field of the clone is changed next, and the original is then checked to be
        // unchanged.
        clone.options[0] = "Eat"
        clone.params!![2L] = 2
        clone.originalColours!![0] = 9
        assertNull(item.options[0])
        assertEquals(1, item.params!!.size)
        // The original's text is still "1=2" after the clone's colour array was edited, so the
        // arrays behind it were not shared.
        assertEquals("1=2", item.changedModelColors)
        assertNotSame(item.extras, clone.extras)
    }

    @Test
    fun `enums, structs and identity kits encode as their decoders read`() {
        val cache = OneFile()
        // The "€" value checks that the client's character mapping is used inside enum strings
        // too.
        val strings = EnumDefinition().apply { keyType = 'i'; valueType = 's'; defaultString = "none"; map = linkedMapOf(1 to "a", 2 to "€") }
        cache.bytes = bytes(EnumEncoder, strings)
        // decode(0) reads cache.bytes through OneFile, so each encoding is set on the cache before
        // it is decoded.
        val enum = EnumDecoder(cache).decode(0)!!
        // length equals the number of map entries, 2 here.
        assertEquals(listOf('i', 's', "none", mapOf(1 to "a", 2 to "€"), 2), listOf(enum.keyType, enum.valueType, enum.defaultString, enum.map, enum.length))
        val ints = EnumDefinition().apply { keyType = 'i'; valueType = 'i'; defaultInt = -1; map = linkedMapOf(0 to 50) }
        cache.bytes = bytes(EnumEncoder, ints)
        assertEquals(listOf(-1, mapOf(0 to 50)), EnumDecoder(cache).decode(0)!!.let { listOf(it.defaultInt, it.map) })

        val struct = StructDefinition().apply { params = linkedMapOf(100L to 7, 101L to "name") }
        // Structs are decoded from the bytes directly, with id 3.
        assertEquals(struct.params, StructDecoder(cache).decode(bytes(StructEncoder, struct), 3).params)

        val kit = IdentityKitDefinition().apply {
            bodyPartId = 4; models = intArrayOf(200, 201); nonSelectable = true; originalColours = shortArrayOf(1)
            modifiedColours = shortArrayOf(2); originalTextureColours = shortArrayOf(3); modifiedTextureColours = shortArrayOf(4)
            // Only head model slots 0 and 4 are set. The kit's round trip must keep the rest at
            // their defaults.
            headModels[0] = 300; headModels[4] = 304
        }
        val kitBytes = bytes(IdentityKitEncoder, kit)
        // The kit is compared as re-encoded bytes, not field by field.
        assertArrayEquals(kitBytes, bytes(IdentityKitEncoder, IdentityKitDecoder(cache).decode(kitBytes, 0)))
    }

    @Test
    fun `strings use the client's characters for bytes 128 to 159`() {
        val writer = BufferWriter(4).apply { writeString("€ÿ") }
        // "€" is written as 0x80 and "ÿ" as 0xFF, and the string ends with a 0 byte.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0xFF.toByte(), 0), writer.toArray())
        assertEquals("€ÿ", BufferReader(writer.toArray()).readString())
    }
}
