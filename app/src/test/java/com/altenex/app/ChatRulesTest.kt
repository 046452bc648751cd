/*
 * Tests the rules under the chat without the UI: FrustrationDetector's levels across a run of
 * messages, KeywordSanitizer's substitution in both directions, and the chat endpoint's replies
 * over plain HTTP. The endpoint tests post JSON through post(), which sends the token as a Bearer
 * header and an optional model tier. A tool-calling round trip is checked in order: the first post
 * yields a tool call, and the second post carries that call and its result and gets a text reply.
 */
package com.altenex.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.assistant.ui.FrustrationDetector
import app.assistant.ui.FrustrationLevel
import app.di.AppComponent
import app.store.KeywordSanitizer
import backend.StandInBackend
import com.altenex.app.data.local.entity.KeywordEntryEntity
import com.squareup.moshi.Moshi
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the chat: frustration threshold, the privacy filter both ways, the LLM stand-in's answers. */
@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    /**
     * Getters, so each test reads its own application's component.
     */
    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component get() = app.generatedComponent() as AppComponent

    @Test
    fun frustrationIsHighOnTheThirdFrustratedMessageAndEasesWithCalmOnes() {
        val detector = FrustrationDetector()
        // The levels depend on the run of earlier messages: frustrated and calm texts in turn give
        // LOW, LOW, LOW, MEDIUM, HIGH, then a calm "ok" eases it to MEDIUM.
        assertEquals(FrustrationLevel.LOW, detector.assessFrustration("this is broken!!"))
        assertEquals(FrustrationLevel.LOW, detector.assessFrustration("show me the stock"))
        assertEquals(FrustrationLevel.LOW, detector.assessFrustration("still not working"))
        assertEquals(FrustrationLevel.MEDIUM, detector.assessFrustration("wrong again"))
        assertEquals(FrustrationLevel.HIGH, detector.assessFrustration("I HATE THIS, USELESS"))
        assertEquals(FrustrationLevel.MEDIUM, detector.assessFrustration("ok"))
        // The HTML-comment marker and the space before it are removed from the text.
        assertEquals("Sorry.", FrustrationDetector.stripFrustrationMarker("Sorry. <!-- FRUSTRATION:true -->"))
    }

    @Test
    fun thePrivacyFilterIsReadyOnceTheKeywordsAreReadAndSubstitutesBothWays() = runBlocking {
        val dao = component.databaseProvider.get().keywordEntryDao()
        dao.insert(KeywordEntryEntity("k1", "Acme Corp", "CUSTOMER_1", "customer", serverVersion = 1))
        val scope = CoroutineScope(Dispatchers.IO)
        // The sanitizer loads keywords on the given scope, so it is not ready right after
        // construction.
        val store = KeywordSanitizer(dao, component.prefsProvider.get(), scope)
        // Busy-waits with yield() until loading ends; the 5 s timeout fails the test instead of
        // hanging.
        withTimeout(5_000) { while (!store.isReady()) yield() }
        // Matching ignores case: "acme corp" becomes the placeholder.
        assertEquals("Quote for CUSTOMER_1, please", store.sanitize("Quote for acme corp, please"))
        assertEquals("Acme Corp owes 5", store.restore("CUSTOMER_1 owes 5"))
        // "Acme Corp" inside "Acme Corporation" is left alone, so only the whole name is replaced.
        assertEquals("Acme Corporation", store.sanitize("Acme Corporation"))
        // Cancels the scope so the loading coroutine does not outlive the test.
        scope.cancel()
    }

    @Test
    fun theLlmStandInCallsTheNamedToolThenRepliesFromItsResultAndNamesTheTier() = StandInBackend().use { backend ->
        backend.deviceTokens += "t"
        // One OpenAI-style function tool; only its name matters to the reply.
        val tools = listOf(mapOf("type" to "function", "function" to mapOf("name" to "erpnext_search", "description" to "", "parameters" to emptyMap<String, Any>())))
        val ask = mapOf("role" to "user", "content" to """erpnext_search {"doctype": "Customer"}""")
        // A user message made of a tool name and JSON, with that tool offered, asks for a call and
        // not text.
        val call = post(backend, mapOf("messages" to listOf(ask), "tools" to tools, "stream" to false), "t", null)
        val choice = (call["choices"] as List<*>).single() as Map<*, *>
        assertEquals("tool_calls", choice["finish_reason"])
        val toolCall = ((choice["message"] as Map<*, *>)["tool_calls"] as List<*>).single() as Map<*, *>
        // The arguments come back as the raw JSON string from the message, not as a parsed object.
        assertEquals(mapOf("name" to "erpnext_search", "arguments" to """{"doctype": "Customer"}"""), toolCall["function"])
        val result = mapOf("role" to "tool", "tool_call_id" to toolCall["id"], "content" to "Acme Corp")
        val assistant = mapOf("role" to "assistant", "content" to null, "tool_calls" to listOf(toolCall))
        // The second request replays the assistant's call and its tool result, and asks for the
        // "smart" tier.
        val reply = post(backend, mapOf("messages" to listOf(ask, assistant, result), "tools" to tools), "t", "smart")
        val text = (((reply["choices"] as List<*>).single() as Map<*, *>)["message"] as Map<*, *>)["content"] as String
        // The reply quotes the tool's result under its name and names the tier from the header.
        assertTrue(text, text.contains("**erpnext_search**: Acme Corp") && text.contains("smart tier"))
        val plain = post(backend, mapOf("messages" to listOf(mapOf("role" to "user", "content" to "search for it"))), "t", null)
        // Without tools, the endpoint just echoes the user's text.
        assertTrue(plain.toString().contains("You said:** search for it"))
        // An unknown token gets an error status, and reading inputStream then throws, so the call
        // fails.
        assertFalse(runCatching { post(backend, mapOf("messages" to listOf(ask)), "wrong", null) }.isSuccess)
    }

    /**
     * Serializes body with Moshi's Any adapter, posts it to "<url>chat", and parses the JSON
     * response into a map.
     */
    private fun post(backend: StandInBackend, body: Any, token: String, tier: String?): Map<*, *> {
        val moshi = Moshi.Builder().build().adapter(Any::class.java)
        val connection = URL(backend.url + "chat").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        // The tier header is sent only when a tier is given.
        tier?.let { connection.setRequestProperty("X-Model-Tier", it) }
        connection.outputStream.use { it.write(moshi.toJson(body).toByteArray()) }
        // HttpURLConnection throws here on an error status, which is how a rejected token shows up
        // to callers.
        return moshi.fromJson(connection.inputStream.use { it.readBytes().decodeToString() }) as Map<*, *>
    }
}
