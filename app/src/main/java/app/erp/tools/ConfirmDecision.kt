package app.erp.tools

/** The user's answer to a pending write. */
enum class ConfirmDecision { CONFIRM, CANCEL }
