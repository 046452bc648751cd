/*
 * Runs the app's real dependency graph against a local backend object and checks the rules around
 * tool use. It covers which tool categories a user message unlocks, the 15-call ceiling per turn,
 * and how ERP failures and bad arguments become ErrorResult texts. It also covers when an
 * unreachable write is queued rather than failed. Each test first marks the device enrolled by
 * writing preferences, and writes go through a helper that confirms at the gate.
 */
package app.erp.tools

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.di.AppComponent
import app.guided.GuidedModeActive
import backend.StandInBackend
import com.altenex.app.AlteNexApplication
import com.altenex.app.data.remote.model.LlmMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the tools: categories offered per message, the step limit, error shaping, the offline queue. */
@RunWith(AndroidJUnit4::class)
class ToolRulesTest {
    /**
     * Closed after each test by stop().
     */
    private val backend = StandInBackend()
    /**
     * A getter, so each use fetches the application's generated component again and casts it to
     * AppComponent.
     */
    private val component get() = ApplicationProvider.getApplicationContext<AlteNexApplication>().generatedComponent() as AppComponent

    @After
    fun stop() = backend.close()

    private fun enrolled(url: String = backend.url) {
        // The same token goes into the backend's deviceTokens and into the stored device_token
        // preference.
        backend.deviceTokens += "rules"
        // commit() writes synchronously, so the component sees the URL and the enrolment before
        // the test goes on.
        component.prefsProvider.get().edit().putBoolean("is_enrolled", true).putString("worker_base_url", url)
            .putString("device_token", "rules").putString("ntfy_topic", "t").commit()
    }

    private suspend fun turn(text: String): List<AgentEvent> {
        // Polls every 10 ms for up to 5 s; if the sanitizer is still not ready, withTimeout throws
        // and the test fails.
        withTimeout(5_000) { while (!component.keywordSanitizerProvider.get().isReady()) delay(10) }
        // One turn with a fixed system prompt and a single user message; the tests inspect the
        // returned events.
        return component.toolCallEngineProvider.get().handleTurn("system", mutableListOf(LlmMessage(role = "user", content = text)), null)
    }

    /** Runs tool [name], answering its confirmation with Confirm. */
    private suspend fun confirmed(name: String, args: String): ToolResult = coroutineScope {
        // Started first so that execute is already waiting at the gate when first() returns.
        val result = async { component.toolExecutorProvider.get().execute(name, args) }
        component.confirmationGateProvider.get().pendingWrite.filterNotNull().first()
        component.confirmationGateProvider.get().resolve(ConfirmDecision.CONFIRM)
        result.await()
    }

    @Test
    fun theMessageChoosesTheToolCategoriesBesideTheCoreOnes() = runBlocking {
        enrolled()
        val registry = component.erpToolRegistryProvider.get()
        // 28 distinct tool names, and the category map has exactly one key per name.
        assertEquals(28, registry.tools.map { it.name }.toSet().size)
        assertEquals(registry.tools.map { it.name }.toSet(), registry.categoryByToolName.keys)
        @Suppress("UNCHECKED_CAST")
        fun offered() = (backend.chatRequests.last().first["tools"] as List<Map<String, Map<String, Any?>>>).map { it["function"]!!["name"] }
        turn("show the stock")
        // A plain stock question offers only the CORE category.
        assertEquals(registry.categoryByToolName.filterValues { it == ToolCategory.CORE }.keys, offered().toSet())
        turn("remind me of the station procedure keyword")
        // A reminder wording unlocks all but one of the 28 tools, and the one left out is the
        // photo attachment.
        assertEquals(27, offered().size)
        assertTrue("attach_photo_to_doc" !in offered())
        turn("[Photo ID: 1] what is this?")
        // A photo tag brings the photo tool in and drops set_reminder.
        assertTrue("attach_photo_to_doc" in offered() && "set_reminder" !in offered())
        // While guided mode runs, its tools are offered whatever the message says.
        component.guidedModeManagerProvider.get().state.value = GuidedModeActive("SP-CUTTING", emptyList())
        turn("next")
        assertTrue("exit_guided_mode" in offered() && "get_procedure_step" in offered())
    }

    @Test
    fun aTurnStopsAfterFifteenToolCalls() = runBlocking {
        // An LLM that calls a tool on every answer.
        val llm = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Counts requests; each answer gives its tool call a fresh id c0, c1 and so on.
        var calls = 0
        llm.createContext("/") { ex ->
            val body = """{"choices":[{"message":{"role":"assistant","tool_calls":[{"id":"c${calls++}","type":"function",
                "function":{"name":"list_reminders","arguments":"{}"}}]}}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        llm.start()
        try {
            enrolled("http://localhost:${llm.address.port}/")
            // enrolled points the base URL at this server, so the turn's model requests land here.
            val events = turn("remind me")
            assertEquals(15, events.count { it is ToolCallResult })
            assertEquals(ChatErrorMessage("That required too many steps — try breaking your request into smaller parts.", null), events[events.size - 2])
            assertEquals(TurnDone, events.last())
            // 16 model requests against 15 tool results means the tool call in the 16th answer was
            // not run.
            assertEquals(16, calls)
        } finally {
            llm.stop(0)
        }
    }

    @Test
    fun erpErrorsAreShapedFor403AndOtherStatuses() = runBlocking {
        enrolled()
        // Makes the backend refuse Supplier, which the executor reports as 'Not permitted:
        // Supplier'.
        backend.erp.forbidden += "Supplier"
        val executor = component.toolExecutorProvider.get()
        assertEquals(ErrorResult("Not permitted: Supplier"), executor.execute("erpnext_get", """{"doctype":"Supplier","name":"X"}"""))
        // For other failure statuses, the error body from the server comes back unchanged as the
        // message.
        assertEquals(ErrorResult("""{"error":"Item NOPE not found","exc_type":"DoesNotExistError"}"""),
            executor.execute("erpnext_get", """{"doctype":"Item","name":"NOPE"}"""))
        // An edit of a submitted invoice is confirmed at the gate and then refused by the backend.
        val edit = confirmed("erpnext_update", """{"doctype":"Sales Invoice","name":"SINV-0001","fields":{"remarks":"x"}}""")
        assertTrue(edit.toString(), (edit as ErrorResult).message.contains("Cannot edit a submitted"))
        // A missing argument and an unknown tool fail with fixed texts.
        assertEquals(ErrorResult("Missing required string argument: name"), executor.execute("erpnext_get", """{"doctype":"Item"}"""))
        assertEquals(ErrorResult("Unknown tool: erpnext_delete"), executor.execute("erpnext_delete", "{}"))
    }

    @Test
    fun aWriteThatCannotReachTheErpIsQueuedWhenTheQueueCanReplayIt() = runBlocking {
        // The ServerSocket is closed as soon as its port is read, so nothing listens there and
        // every request fails to connect.
        enrolled("http://localhost:${ServerSocket(0).use { it.localPort }}/")
        // start_job yields OfflineResult instead of an error, and leaves one queued update on the
        // job card.
        assertEquals(OfflineResult(), confirmed("start_job", """{"job_card_name":"JC-0001"}"""))
        // single() also asserts that exactly one entry comes back.
        val queued = component.databaseProvider.get().offlineQueueDao().getDue(Long.MAX_VALUE).single()
        assertEquals(listOf("update", "Job Card", "JC-0001"), listOf(queued.operationType, queued.docType, queued.docName))
        // A write the drain worker cannot replay, and a read, fail with the network error.
        val log = confirmed("log_procedure_completion", """{"procedure_name":"SP-CUTTING","duration_mins":3,"steps_completed":2}""")
        assertTrue(log.toString(), (log as ErrorResult).message.startsWith("Network error"))
        val read = component.toolExecutorProvider.get().execute("erpnext_get", """{"doctype":"Item","name":"ITEM-001"}""")
        assertTrue(read.toString(), (read as ErrorResult).message.startsWith("Network error"))
        // Still one entry: neither the unreplayable write nor the read was queued.
        assertEquals(1, component.databaseProvider.get().offlineQueueDao().getDue(Long.MAX_VALUE).size)
    }
}
