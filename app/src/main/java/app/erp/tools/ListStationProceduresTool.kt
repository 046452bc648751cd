/*
 * Lists up to 10 active Station Procedures and returns their summary fields under a procedures
 * key. Exact station and procedure_name values can narrow the list. The filters are built as
 * nested lists, serialized to JSON and sent with the field list in one list request. A failed
 * request or an empty body becomes an ErrorResult.
 */
package app.erp.tools

internal class ListStationProceduresTool(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val filters = mutableListOf<List<String>>()
        // The Active filter is always present, so inactive procedures are never listed whatever
        // the arguments.
        filters.add(listOf("status", "=", "Active"))
        (args["station"] as? String)?.let { filters.add(listOf("station", "=", it)) }
        (args["procedure_name"] as? String)?.let { filters.add(listOf("procedure_name", "=", it)) }

        val fields = registry.listAdapter.toJson(
            listOf(
                "name",
                "procedure_name",
                "station",
                "version",
                "status",
                "estimated_duration_mins"
            )
        )
        val filterJson = registry.listAdapter.toJson(filters)

        val response = registry.frappeApi.listDocuments(
            docType = "Station Procedure",
            fields = fields,
            filters = filterJson,
            limit = 10,
            orderBy = null
        )

        // A 403 uses parseDenial, with a fixed message when it returns null. Other errors use
        // the body cut to 500 characters, or "HTTP <code>" when the body is blank or missing.
        if (!response.isSuccessful) return ErrorResult(
            if (response.code() == 403) ToolUtils.parseDenial(
                response.errorBody()?.string().orEmpty()
            ) ?: "Access denied (403)"
            else response.errorBody()?.string()?.take(500)?.ifBlank { "HTTP ${response.code()}" }
                ?: "HTTP ${response.code()}"
        )
        val body = response.body() ?: return ErrorResult("ERPNext returned empty body")

        val json = registry.mapAdapter.toJson(mapOf("procedures" to body.data))
        return SuccessResult(json)
    }
}
