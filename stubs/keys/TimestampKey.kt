// Stand-in for a renamed key of a stored timestamp.
package keys

data class TimestampKey(val name: String)
