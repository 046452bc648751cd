/*
 * Returns a Work Order together with up to 20 of its Job Cards as one JSON object with work_order
 * and job_cards keys. The Work Order fetch must succeed or an ErrorResult is returned, but the Job
 * Card list is best effort.
 */
package app.erp.tools

internal class GetWorkOrderTool(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val workOrderName = ToolUtils.stringArg("work_order_name", args)
        val woResp = registry.frappeApi.getDocument("Work Order", workOrderName)
        if (!woResp.isSuccessful) return ErrorResult(
            "ERPNext call failed: ${woResp.code()} ${woResp.errorBody()?.string()?.take(500)
                ?: "HTTP ${woResp.code()}"}"
        )
        val wo = woResp.body()?.data

        val fields = registry.listAdapter.toJson(
            listOf(
                "name",
                "operation",
                "workstation",
                "status",
                "completed_qty",
                "for_quantity"
            )
        )
        // Filters use the nested field, operator, value form, here matching cards whose work_order
        // equals the requested name.
        val filters = registry.listAdapter.toJson(listOf(listOf("work_order", "=", workOrderName)))
        val jcResp = registry.frappeApi.listDocuments(
            "Job Card",
            fields,
            filters,
            limit = 20,
            orderBy = null
        )

        val json = registry.mapAdapter.toJson(
            mapOf(
                "work_order" to wo,
                "job_cards" to if (jcResp.isSuccessful) jcResp.body()?.data else emptyList<Any>()
            )
        )
        return SuccessResult(json)
    }
}
