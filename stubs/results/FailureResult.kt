// Stand-in for a renamed failed result value (the Kotlin runtime's Result failure under another name).
package results

class FailureResult(val exception: Throwable)
