package app.validation

import java.math.BigInteger

/**
 * Represents a semantic version consisting of major, minor and patch versions and a pre-release.
 * 
 * A semantic version can be represented as the following string:
 * - `3.2.1-alpha`
 * - `2.3.2-beta1`
 * - `4.1.7`
 * 
 * @property major The major version.
 * @property minor The minor version. 
 * @property patch The patch version.
 * @property preRelease The pre-release version.
 */
class SemanticVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val preRelease: String
): Comparable<SemanticVersion> {
    /**
     * Represents this semantic version in numerical form.
     */
    private val numericValue: BigInteger by lazy {
        // Packs the parts as major·2^64 + minor·2^32 + patch, so 1.2.3 becomes 2^64 + 2·2^32 + 3.
        // For non-negative parts, order follows major, then minor, then patch.
        BigInteger.valueOf(major.toLong())
            .shiftLeft(32)
            .or(BigInteger.valueOf(minor.toLong()))
            .shiftLeft(32)
            .or(BigInteger.valueOf(patch.toLong()))
    }

    /**
     * preRelease is not part of numericValue, so 1.0.0-alpha compares equal to 1.0.0.
     */
    override fun compareTo(other: SemanticVersion): Int {
        return this.numericValue.compareTo(other.numericValue)
    }
    
    /**
     * Like compareTo and hashCode, equality ignores preRelease.
     */
    override fun equals(other: Any?): Boolean {
        return if(other is SemanticVersion) {
            major == other.major && minor == other.minor && patch == other.patch
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    /**
     * A blank preRelease is omitted, giving "4.1.7" rather than "4.1.7-".
     */
    override fun toString(): String = "$major.$minor.$patch${if (!preRelease.isBlank()) "-$preRelease" else ""}"

    companion object {
        @JvmField
        val MINIMUM: SemanticVersion = SemanticVersion(0, 1, 0, "")
    }
}
