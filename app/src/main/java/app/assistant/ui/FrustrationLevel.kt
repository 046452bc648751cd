package app.assistant.ui

/** What [FrustrationDetector.assessFrustration] finds. */
enum class FrustrationLevel { LOW, MEDIUM, HIGH }
