package camera

import app.camera2.FrameMetadata

/** Represents the result of a 3A operation. */
public class Result3A(
  /** The status of a request. */
  public val status: Int,
  /** Metadata for the frame. */
  public val frameMetadata: FrameMetadata?
) {
  /**
   * Results are equal when both status and metadata are equal, including when both metadata values
   * are null.
   */
  override fun equals(other: Any?): Boolean {
    return this === other ||
      other is Result3A &&
      status == other.status &&
      frameMetadata == other.frameMetadata
  }

  override fun hashCode(): Int {
    var result = 31 * status.hashCode()
    // A null frameMetadata hashes to 0 through Kotlin's nullable hashCode, so this never throws.
    result += frameMetadata.hashCode()
    return result
  }

  override fun toString(): String {
    return "Result3A(status=Status(value=$status), frameMetadata=$frameMetadata)"
  }
}
