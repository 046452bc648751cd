/*
 * Creates an ERPNext document from an existing one through a chain of remote calls. A make_*
 * method returns a pre-filled document, the caller's modifications are merged over it, ignored
 * fields are removed, and the result is created. The new document is then submitted only when the
 * input's submit is exactly true. Each failing step returns an ErrorResult at once, so no later
 * call runs after an earlier failure.
 */
package app.erp.tools

class MakeDocAction(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(input: Map<String, Any?>): ToolResult {
        val makeMethod = ToolUtils.stringArg("method", input)
        val sourceName = ToolUtils.stringArg("source_name", input)
        // A missing or non-map modifications value means no changes. The cast is unchecked, so
        // keys and values are not type-verified.
        val modifications = input["modifications"] as? Map<String, Any?> ?: emptyMap()
        // Only the Boolean true enables submission; a string such as "true" leaves the created
        // document unsubmitted.
        val shouldSubmit = input["submit"] == true

        // Step 1: fetch pre-filled doc from make_* route
        val makeResponse = registry.frappeApi.callMethod(makeMethod, mapOf("source_name" to sourceName))
        if (!makeResponse.raw().isSuccessful) {
            // The error body is cut to 500 characters, and when there is no body the message
            // repeats the HTTP code.
            val errorBody = makeResponse.errorBody()?.string()?.take(500)
                ?: "HTTP ${makeResponse.raw().code}"
            return ErrorResult("make_* call failed: ${makeResponse.raw().code} $errorBody")
        }
        val prefilledDoc = makeResponse.body()?.message as? Map<String, Any?>
            ?: return ErrorResult("make_* returned unexpected response format")
        // The doctype comes from the make_* response, not from the input, so the create call
        // targets whatever doctype that method produced.
        val doctype = prefilledDoc["doctype"] as? String
            ?: return ErrorResult("make_* response missing doctype field")

        // Step 2: apply modifications, then strip ignored fields
        val cleanDoc = prefilledDoc.toMutableMap().apply {
            // putAll runs before the removals, so a modification that names an ignored field is
            // dropped as well. For example, modifications {qty: 5} overwrite the pre-filled qty,
            // while ignored keys vanish whatever their source.
            putAll(modifications)
            ToolUtils.ignoredFields.forEach { remove(it) }
        }

        // Step 3: create document
        val createResponse = registry.frappeApi.createDocument(doctype, cleanDoc)
        if (!createResponse.raw().isSuccessful) {
            val errorBody = createResponse.errorBody()?.string()?.take(500)
                ?: "HTTP ${createResponse.raw().code}"
            return ErrorResult("createDoc failed: ${createResponse.raw().code} $errorBody")
        }
        val created = createResponse.body()?.data
            ?: return ErrorResult("createDoc returned empty body")
        val docName = created["name"] as? String
            ?: return ErrorResult("Created document has no name field")

        // Step 4: optionally submit
        if (!shouldSubmit) {
            return SuccessResult(registry.mapAdapter.toJson(
                mapOf("created" to created, "doctype" to doctype, "name" to docName)
            ))
        }
        // Submission needs the server-assigned name read from the create response, which is why it
        // can only follow creation.
        val submitResponse = registry.frappeApi.submitDocument(doctype, docName)
        if (!submitResponse.raw().isSuccessful) {
            val errorBody = submitResponse.errorBody()?.string()?.take(500)
                ?: "HTTP ${submitResponse.raw().code}"
            // The message names the created document because it already exists on the server even
            // though the submit step failed.
            return ErrorResult("Document created ($docName) but submit failed: ${submitResponse.raw().code} $errorBody")
        }
        return SuccessResult(registry.mapAdapter.toJson(
            mapOf("created" to created, "submitted" to true, "doctype" to doctype, "name" to docName)
        ))
    }
}
