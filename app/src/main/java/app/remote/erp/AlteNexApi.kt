/*
 * Declares the Retrofit endpoints of one backend: chat, speech synthesis, enrollment, the update
 * manifest and keyword sync. Each is a suspend call that returns the raw Response, so callers
 * check the status code themselves instead of catching HTTP errors.
 */
package app.remote.erp

import okhttp3.ResponseBody

import com.altenex.app.data.remote.model.EnrollRequest
import com.altenex.app.data.remote.model.EnrollResponse
import com.altenex.app.data.remote.model.KeywordListResponse
import com.altenex.app.data.remote.model.LlmRequest
import com.altenex.app.data.remote.model.LlmResponse
import com.altenex.app.data.remote.model.TtsRequest
import com.altenex.app.update.UpdateManifestDto

import retrofit2.Response

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface AlteNexApi {
    /**
     * A null modelTier leaves the X-Model-Tier header off the request, because Retrofit skips null
     * header values.
     */
    @POST("chat")
    suspend fun sendChat(
        @Body request: LlmRequest,
        @Header("X-Model-Tier") modelTier: String?
    ): Response<LlmResponse>

    /**
     * Streaming hands back the audio body without buffering it, so the caller must read and close
     * it.
     */
    @Streaming
    @POST("tts")
    suspend fun synthesizeSpeech(
        @Body request: TtsRequest
    ): Response<ResponseBody>

    @POST("enroll")
    suspend fun enroll(
        @Body request: EnrollRequest
    ): Response<EnrollResponse>

    @GET("update-manifest")
    suspend fun getUpdateManifest(): Response<UpdateManifestDto>

    @GET("keywords")
    suspend fun getKeywords(
        @Query("since_version") sinceVersion: Long
    ): Response<KeywordListResponse>
}
