/*
 * Maps Frappe's REST surface onto Retrofit: CRUD plus submit and cancel under
 * api/resource/{docType}, method calls under api/method, a query-report runner, a list search and
 * a multipart file upload. Documents travel as untyped String-to-Any? maps, wrapped in a list, doc
 * or message envelope depending on the endpoint family. Every call returns Response, so non-2xx
 * statuses reach the caller instead of throwing.
 */
package app.remote.erp

import okhttp3.MultipartBody

import com.altenex.app.data.remote.model.FrappeDocResponse
import com.altenex.app.data.remote.model.FrappeListResponse
import com.altenex.app.data.remote.model.FrappeMessageResponse

import retrofit2.Response

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query

interface FrappeApi {
    /**
     * fields, filters and orderBy are each sent as one string, and passing null drops that query
     * parameter. limit is always sent.
     */
    @GET("api/resource/{docType}")
    suspend fun listDocuments(
        @Path("docType") docType: String,
        @Query("fields") fields: String?,
        @Query("filters") filters: String?,
        @Query("limit") limit: Int,
        @Query("order_by") orderBy: String?
    ): Response<FrappeListResponse<Map<String, Any?>>>

    @GET("api/resource/{docType}/{docName}")
    suspend fun getDocument(
        @Path("docType") docType: String,
        @Path("docName") docName: String
    ): Response<FrappeDocResponse<Map<String, Any?>>>

    /**
     * JvmSuppressWildcards keeps the Java signature as Map<String, Object> rather than a wildcard
     * value type, which the body converter would otherwise have to resolve.
     */
    @POST("api/resource/{docType}")
    suspend fun createDocument(
        @Path("docType") docType: String,
        @Body fields: Map<String, @JvmSuppressWildcards Any?>
    ): Response<FrappeDocResponse<Map<String, Any?>>>

    @PUT("api/resource/{docType}/{docName}")
    suspend fun updateDocument(
        @Path("docType") docType: String,
        @Path("docName") docName: String,
        @Body fields: Map<String, @JvmSuppressWildcards Any?>
    ): Response<FrappeDocResponse<Map<String, Any?>>>

    @POST("api/resource/{docType}/{docName}/submit")
    suspend fun submitDocument(
        @Path("docType") docType: String,
        @Path("docName") docName: String
    ): Response<FrappeDocResponse<Map<String, Any?>>>

    @POST("api/resource/{docType}/{docName}/cancel")
    suspend fun cancelDocument(
        @Path("docType") docType: String,
        @Path("docName") docName: String
    ): Response<FrappeDocResponse<Map<String, Any?>>>

    /**
     * encoded = true inserts the method path as given, so its dots and slashes are not
     * percent-encoded.
     */
    @POST("api/method/{method}")
    suspend fun callMethod(
        @Path(value = "method", encoded = true) method: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    ): Response<FrappeMessageResponse>

    /**
     * Uses the same endpoint family as callMethod, with the report runner's path fixed and params
     * sent as the JSON body.
     */
    @POST("api/method/frappe.desk.query_report.run")
    suspend fun runQueryReport(
        @Body params: Map<String, @JvmSuppressWildcards Any?>
    ): Response<FrappeMessageResponse>

    @GET("api/method/frappe.client.get_list")
    suspend fun getDocList(
        @Query("doctype") docType: String,
        @Query("txt") searchText: String?,
        @Query("filters") filters: String?,
        @Query("limit") limit: Int
    ): Response<FrappeMessageResponse>

    /**
     * isPrivate goes as an integer form part, not a boolean; docType and docName go as plain-text
     * parts (a String part would pass through the JSON converter and arrive quoted).
     */
    @Multipart
    @POST("api/method/upload_file")
    suspend fun uploadFile(
        @Part file: MultipartBody.Part,
        @Part(value = "is_private") isPrivate: Int,
        @Part("doctype") docType: okhttp3.RequestBody,
        @Part("docname") docName: okhttp3.RequestBody
    ): Response<FrappeMessageResponse>
}
