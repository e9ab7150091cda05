package app.validation

/**
 * Represents a successful validation result.
 * This class is used when a validation operation succeeds, allowing for continued method chaining.
 */
class ValidResult(private val value: Any, private val verificationMode: Int, val fallback: DelegateType) : Validation() {
    companion object {
        const val label = "g"
    }

    /**
     * Gets the value being validated.
     *
     * @return The validated value.
     */
    override fun getValue(): Any {
        return value
    }

    /**
     * Validates the value against a given condition.
     * If the condition is met, returns the current ValidResult to allow method chaining.
     * If the condition fails, returns an InvalidResult with error information.
     *
     * @param message A descriptive message explaining what is being validated.
     * @param condition A function that performs the actual validation on the value.
     *                 It should return `true` if the value is valid, `false` otherwise.
     * @return The current ValidResult if validation succeeds, or an InvalidResult if it fails.
     */
    override fun validate(message: String, condition: Function1<Any, Boolean>): Validation {
        // The condition runs on the stored value; a pass returns this very instance, so a chain of
        // passing checks creates no new objects.
        return if(condition.invoke(value)) {
            this
        } else {
            // A failure carries the message, fallback and verificationMode forward, tagged with
            // label.
            InvalidResult(value, label, message, fallback, verificationMode)
        }
    }
}
