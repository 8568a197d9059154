/*
 * Builds the npc, object, enum, struct and identity kit tabs from one generic factory. Each
 * createPanel call makes a new decoder over the given cache, loads a fresh list through load, and
 * hands that list, the decoder and the matching encoder to a DefinitionEditorPanel.
 */
package modules

import app.EditorModule
import core.cache.Cache
import core.cache.Definition
import core.cache.DefinitionDecoder
import core.cache.DefinitionEncoder
import core.cache.definition.decoder.EnumDecoder
import core.cache.definition.decoder.IdentityKitDecoder
import core.cache.definition.decoder.NpcDecoder
import core.cache.definition.decoder.ObjectDecoder
import core.cache.definition.decoder.StructDecoder
import core.cache.definition.editor.DefinitionEditorPanel
import core.cache.definition.encoder.EnumEncoder
import core.cache.definition.encoder.IdentityKitEncoder
import core.cache.definition.encoder.NpcEncoder
import core.cache.definition.encoder.ObjectEncoder
import core.cache.definition.encoder.StructEncoder
import javax.swing.JPanel

/** A module whose tab is a [DefinitionEditorPanel] over every definition that [load] reads. */
private fun <T : Definition, D : DefinitionDecoder<T>> definitionModule(
    name: String,
    decoder: (Cache) -> D,
    encoder: DefinitionEncoder<T>,
    load: (D) -> List<T> = { it.getAll() },
) = object : EditorModule {
    override val name = name

    // The loaded list is copied into a mutable one, so the panel can change it without touching
    // what load returned.
    override fun createPanel(cache: Cache): JPanel = decoder(cache).let { DefinitionEditorPanel(load(it).toMutableList(), it, encoder) }
}

/**
 * Each tab class gets its EditorModule members by delegation to an object from definitionModule.
 */
class NpcEditorModule : EditorModule by definitionModule("Npc", ::NpcDecoder, NpcEncoder)

class ObjectEditorModule : EditorModule by definitionModule("Object", ::ObjectDecoder, ObjectEncoder)

/**
 * Enums are loaded through getAllEnums rather than getAll.
 */
class EnumEditorModule : EditorModule by definitionModule("Enum", ::EnumDecoder, EnumEncoder, { it.getAllEnums() })

class StructEditorModule : EditorModule by definitionModule("Struct", ::StructDecoder, StructEncoder)

class IdentityKitEditorModule : EditorModule by definitionModule("Identity Kit", ::IdentityKitDecoder, IdentityKitEncoder)
