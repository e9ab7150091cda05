/*
 * Wraps a camera ID string with value equality and a prefixed string form.
 */
package camera

/** Camera ID of a camera. */
public class CameraId(public val value: String) {
  public companion object {
    /**
     * Throws IllegalArgumentException for empty or whitespace-only values; the constructor doesn't
     * run it.
     */
    public fun validate(value: String) {
      require(!value.isBlank()) { "CameraId cannot be null or blank!" }
    }

    public fun formatId(value: String): String {
      return "CameraId-$value"
    }
  }

  override fun equals(other: Any?): Boolean {
    return other is CameraId && value == other.value
  }

  override fun hashCode(): Int {
    return value.hashCode()
  }

  override fun toString(): String {
    return formatId(value)
  }
}
