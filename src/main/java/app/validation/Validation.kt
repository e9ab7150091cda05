package app.validation

/**
 * Represents a validation or verification operation that can be applied to a value.
 * This class provides a framework for validating data in a chainable and expressive way.
 */
abstract class Validation {
    /**
     * Gets the current value being validated.
     *
     * @return The value being validated, which may be of any type.
     */
    abstract fun getValue(): Any

    /**
     * Validates the current value against a given condition.
     *
     * @param message A descriptive message explaining what is being validated.
     * @param condition A function that performs the actual validation on the value.
     *                 It should return `true` if the value is valid, `false` otherwise.
     * @return A new `Validation` instance representing the result of the validation.
     *         This may be the same instance if no error occurs, or a new instance
     *         containing error information if the validation fails.
     */
    abstract fun validate(message: String, condition: (Any) -> Boolean): Validation

    /**
     * describe puts the message before the value, rendered by its toString: describe(5, "Age must
     * be positive.") yields "Age must be positive. value: 5". No separator is added after the
     * message, so any punctuation must come from the caller.
     */
    companion object {
        /**
         * Creates a formatted description string combining a value and its context.
         *
         * @param value The value being validated.
         * @param message A descriptive message explaining the validation context.
         * @return A formatted string containing both the message and the value.
         */
        @JvmStatic
        fun describe(value: Any, message: String): String = "$message value: $value"
    }
}
