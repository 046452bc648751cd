/*
 * Immutable record describing one configuration check and its remediation guidance.
 */
package app.background

data class ConfigCheckItem(
    val name: String,
    val category: String,
    val severity: String,
    val checkInstructions: String,
    val remediationHint: String,
)
