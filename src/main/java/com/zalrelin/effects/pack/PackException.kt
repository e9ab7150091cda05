package com.zalrelin.effects.pack

/** Pack failure carrying a [tag] alongside its message and optional cause. */
class PackException : Exception {
    constructor(tag: String?, message: String) : super(message, null) { this.tag = tag }
    constructor(cause: Exception, tag: String?, message: String) : super(message, cause) {
        this.tag = tag
    }

    /**
     * Both constructors assign the tag, which may be null.
     */
    val tag: String?
}
