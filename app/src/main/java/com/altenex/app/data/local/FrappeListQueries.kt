package com.altenex.app.data.local

import app.remote.erp.FrappeApi
import com.altenex.app.data.remote.model.FrappeListResponse
import retrofit2.Response

/** Frappe list reads shared by the background scans. */
object FrappeListQueries {
    /** Up to [limit] documents of [docType] with the JSON [fields] that match the JSON [filters]. */
    suspend fun fetchList(
        api: FrappeApi,
        docType: String,
        fields: String,
        filters: String,
        limit: Int,
    ): Response<FrappeListResponse<Map<String, Any?>>> = api.listDocuments(docType, fields, filters, limit, null)
}
