package com.zalrelin.effects

/** Thrown when the effects pack is not installed. */
class EffectsPackMissingException(what: String) :
    IllegalStateException("effects pack not installed: $what")
