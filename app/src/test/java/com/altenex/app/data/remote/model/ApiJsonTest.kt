/*
 * Checks that Moshi, built with KotlinJsonAdapterFactory, reads and writes the backend's chat and
 * enrollment JSON through the model classes' generated adapters. Each test builds an adapter for
 * one class and compares decoded fields, encoded text or a round trip. One test also checks the
 * error raised for a missing required key.
 */
package com.altenex.app.data.remote.model

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backend's JSON read and written by the tree's own Moshi adapters, with Moshi built as the app builds it. */
class ApiJsonTest {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    @Test
    fun chatReplyWithToolCallIsRead() {
        val adapter = moshi.adapter(LlmResponse::class.java)
        // The adapter must be the generated one for LlmResponse, not a reflective one.
        assertTrue(adapter.toString().contains("GeneratedJsonAdapter(LlmResponse)"))
        val response = adapter.fromJson(
            """{"id":"r1","choices":[{"message":{"role":"assistant","content":null,"tool_calls":[
              {"id":"c1","type":"function","function":{"name":"erpnext_get","arguments":"{\"doctype\":\"Item\"}"}}]},
              "finish_reason":"tool_calls"}]}"""
        )!!
        // An absent usage key reads as null.
        assertNull(response.usage)
        val call = response.choices.single().message.toolCalls!!.single()
        assertEquals("erpnext_get", call.function.name)
        // Function arguments stay a raw JSON string and are not parsed.
        assertEquals("{\"doctype\":\"Item\"}", call.function.arguments)
        assertEquals("tool_calls", response.choices.single().finishReason)
    }

    @Test
    fun chatRequestIsWrittenWithDefaults() {
        val json = moshi.adapter(LlmRequest::class.java)
            .toJson(LlmRequest(messages = listOf(LlmMessage(role = "user", content = "hi")), tools = null))
        // The null tools field is omitted, and stream is written with its default of false.
        assertEquals("""{"messages":[{"role":"user","content":"hi"}],"stream":false}""", json)
    }

    @Test
    fun enrollmentRoundTripsAndMissingRequiredKeyFails() {
        val response = moshi.adapter(EnrollResponse::class.java)
            .fromJson("""{"device_token":"t","ntfy_topic":"topic","frappe_full_name":"Ada Lovelace"}""")!!
        // The missing third field reads as null.
        assertEquals(EnrollResponse("t", "topic", null, "Ada Lovelace"), response)
        val request = EnrollRequest("key", "secret", "dev", "model")
        val adapter = moshi.adapter(EnrollRequest::class.java)
        assertEquals(request, adapter.fromJson(adapter.toJson(request)))
        val error = runCatching { moshi.adapter(EnrollResponse::class.java).fromJson("""{"device_token":"t"}""") }
        // A missing ntfy_topic fails with a JsonDataException whose message names the key.
        assertTrue(error.exceptionOrNull() is JsonDataException)
        assertTrue(error.exceptionOrNull()!!.message!!.contains("ntfy_topic"))
    }
}
