/*
 * Formats one preference entry as an indented "name = value" line for listing.
 */
package app.prefs

object EntryFormatter : (Map.Entry<PreferenceKey, Any?>) -> CharSequence {

    override fun invoke(entry: Map.Entry<PreferenceKey, Any?>): CharSequence {
        val value = entry.value
        val formattedValue = if (value is ByteArray) {
            // Bytes [1, 2] print as "1, 2" instead of an array reference.
            value.joinToString(", ")
        } else {
            value.toString()
        }
        return "  ${entry.key.name} = $formattedValue"
    }
}
