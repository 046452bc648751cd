package app.erp.tools

/**
 * Snapshot of the current chat state used when filtering tools for a turn.
 */
data class ToolFilterContext(
    val isGuidedModeActive: Boolean,

    /** True when the current turn includes a photo attachment. */
    val hasPhoto: Boolean,

    /** The raw text of the most-recent user message. */
    val lastUserMessage: String
)
