/*
 * Uploads a staged photo file to ERPNext as a multipart request linked to a given doctype and
 * document name, and reports the outcome as a ToolResult. The photo must already be staged in the
 * registry's photo repository, because the photo_id is resolved to a file through it. Failures
 * become ErrorResult messages, and success returns only an attached flag.
 */
package app.erp.tools

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Attaches a previously staged photo to any ERPNext document. The file is
 * uploaded directly as a multipart body.
 *
 * A 403 from ERPNext is returned as an ErrorResult carrying the parsed
 * denial message.
 */
internal class AttachPhoto(private val registry: ErpToolRegistry) : suspend (Map<String, Any?>) -> ToolResult {
    override suspend fun invoke(args: Map<String, Any?>): ToolResult {
        val photoId = ToolUtils.stringArg("photo_id", args)
        // Checking the format first rejects a malformed ID before any repository lookup or network
        // call.
        if (!ToolUtils.UUID_REGEX.matches(photoId)) return ErrorResult("Invalid photo_id format: must be a UUID")
        val doctype = ToolUtils.stringArg("doctype", args)
        val docname = ToolUtils.stringArg("docname", args)
        val file = registry.photoRepository.files[photoId] ?: return ErrorResult("No photo found for ID: $photoId")

        val body = file.asRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val resp = registry.frappeApi.uploadFile(file = part, isPrivate = 1, docType = doctype.toRequestBody(), docName = docname.toRequestBody())
        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string().orEmpty()
            val msg = if (resp.code() == 403) {
                ToolUtils.parseDenial(err) ?: "Access denied (403)"
            } else {
                // For other errors, at most 500 characters of the error body are kept; a blank
                // body with status 500 yields "HTTP 500".
                err.take(500).ifBlank { "HTTP ${resp.code()}" }
            }
            return ErrorResult(msg)
        }
        // The body's content is not used; only its presence is checked before success is reported.
        resp.body() ?: return ErrorResult("ERPNext returned empty body")
        return SuccessResult(registry.mapAdapter.toJson(mapOf("attached" to true)))
    }
}
