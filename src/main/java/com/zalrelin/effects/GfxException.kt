package com.zalrelin.effects

/**
 * The [prefix] is prepended to the message, separated by a colon.
 */
class GfxException(val prefix: String?, message: String) :
    Exception("$prefix: $message")
