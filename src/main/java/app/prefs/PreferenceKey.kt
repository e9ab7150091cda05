/*
 * Wraps a preference name so keys compare, hash and print by that name alone.
 */
package app.prefs

class PreferenceKey(val name: String) {

    override fun equals(other: Any?): Boolean {
        if (other is PreferenceKey) {
            return name == other.name
        }
        return false
    }

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
