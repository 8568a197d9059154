package core.cache.definition.data

import core.cache.definition.encoder.SpriteEncoder

/** One frame of a sprite, as a tree node: the sprite and the frame's index in its images. */
class FrameDefinition(val spriteEncoder: SpriteEncoder, val index: Int)
