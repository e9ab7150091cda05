package com.zalrelin.effects

import java.io.IOException

/** Thrown while reading a download body that grows past its size cap. */
class TooLargeException : IOException("body is larger than the size cap")
