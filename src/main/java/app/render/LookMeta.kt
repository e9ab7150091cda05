package app.render

/** Where the bytes of a [BytesLookResult] came from. */
enum class LookMeta { NETWORK, CACHE_PINNED, REVALIDATED, CACHE_FALLBACK }
