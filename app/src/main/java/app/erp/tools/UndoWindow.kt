/*
 * Describes which tool and document a confirmed write touched and when its undo window closes.
 */
package app.erp.tools

/**
 * Undo window for a completed write; [expiresAtMs] is when it closes.
 */
data class UndoWindow(
    val toolName: String,
    val docType: String,
    val expiresAtMs: Long,
    val docName: String? = null,
) {
    /**
     * Folds all four fields with multiplier 31, expiresAtMs last; the generated equals compares
     * the same four fields.
     */
    override fun hashCode(): Int {
        var result = toolName.hashCode()
        result = result * 31 + docType.hashCode()
        result = result * 31 + (docName?.hashCode() ?: 0)
        return result * 31 + expiresAtMs.hashCode()
    }

    override fun toString(): String =
        "UndoWindow(toolName=$toolName, docType=$docType, docName=$docName, expiresAtMs=$expiresAtMs)"
}
