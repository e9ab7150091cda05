package com.zalrelin.effects

/** Failure carrying a [tag] alongside its message. */
class EffectsException(val tag: String?, msg: String) : Exception(msg)
