/*
 * Defines the failed pack status, compared by value on code and message so equal failures match.
 */
package app.effects.pack

/**
 * Failed state with an error code and message.
 */
internal class FailedResult(
  val code: String,
  val message: String
) : PackStatus() {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FailedResult) return false
    return code == other.code && message == other.message
  }
  /**
   * Combines the same two fields that equals compares.
   */
  override fun hashCode(): Int = 31 * code.hashCode() + message.hashCode()
  override fun toString(): String = "Failed(code=$code, message=$message)"
}
