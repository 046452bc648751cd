/*
 * Carries the failure message that ErrorCard shows, with a shortened toString.
 */
package app.enroll

data class ErrorState(val message: String) : EnrollState {
    override fun toString(): String = "Error(message=$message)"
}
