package com.zalrelin.effects

/**
 * The [code] is prepended to the message, separated by a colon.
 */
class GfxException(val code: String, message: String) :
    Exception("$code: $message")
