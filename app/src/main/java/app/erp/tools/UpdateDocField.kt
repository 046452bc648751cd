/*
 * Writes one field of one document through ERPNext's update call, where the doctype, document
 * name, field name and new value all come from the arguments. The value is read as a string, so it
 * is always sent as a string. Success returns only an updated flag, not the saved document.
 */
package app.erp.tools

/**
 * Generic single-field update on any DocType.
 */
internal class UpdateDocField(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val doctype = ToolUtils.stringArg("doctype", args)
        val docname = ToolUtils.stringArg("docName", args)
        val fieldname = ToolUtils.stringArg("fieldName", args)
        val newValue = ToolUtils.stringArg("newValue", args)

        val resp = registry.frappeApi.updateDocument(doctype, docname, mapOf(fieldname to newValue))
        if (!resp.isSuccessful) {
            val errBody = resp.errorBody()?.string().orEmpty()
            val msg = if (resp.code() == 403) {
                ToolUtils.parseDenial(errBody) ?: "Access denied (403)"
            } else {
                // For errors other than 403, the first 500 characters of the error body are kept,
                // and the status code is used when that body is blank.
                errBody.take(500).ifBlank { "HTTP ${resp.code()}" }
            }
            return ErrorResult(msg)
        }
        resp.body() ?: return ErrorResult("ERPNext returned empty body")
        return SuccessResult(registry.mapAdapter.toJson(mapOf("updated" to true)))
    }
}
