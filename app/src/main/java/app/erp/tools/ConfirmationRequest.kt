package app.erp.tools

/**
 * A write the agent wants to perform, awaiting the user's explicit approval.
 */
data class ConfirmationRequest(
    val toolName: String,
    val docType: String,
    val docName: String?,
    val changes: Map<String, Any?>,
    val isSubmit: Boolean,
) {
    /**
     * Includes the full changes map, so log output carries every pending field value.
     */
    override fun toString(): String =
        "PendingWrite(toolName=$toolName, docType=$docType, docName=$docName, changes=$changes, isSubmit=$isSubmit)"
}
