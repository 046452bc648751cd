/*
 * Drives one write tool through the executor twice, against a local HTTP server that records each
 * request, and checks that it waits at the confirmation gate both times. The cancelled run must
 * return CancelledResult with no request made. The confirmed run must send exactly one submit
 * POST, return the document name and open an undo window. Collaborators this path should not touch
 * are proxies that fail the test when called.
 */
package app.erp.tools

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.capture.PhotoStore
import app.guided.GuidedModeManager
import app.local.reminder.ReminderManager
import app.network.RetrofitFactory
import app.offline.OfflineQueueRepository
import app.remote.erp.FrappeApi
import app.store.KeywordSanitizer
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A write tool waits at the confirmation gate: Cancel writes nothing, Confirm runs it against the ERP. */
@RunWith(RobolectricTestRunner::class)
class ToolExecutorConfirmationTest {
    /** A DAO this path never reads: every call but the keyword flow fails the test. */
    private inline fun <reified T> unused(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
        if (m.name == "observeActiveEntries") flowOf(emptyList<Any>()) else error("unexpected ${m.name}")
    } as T

    @Test
    fun submitWaitsForTheUserThenCancelOrConfirm() = runBlocking {
        val calls = mutableListOf<String>()
        // Port 0 lets the OS pick a free port; the base URL below reads it back from erp.address.
        val erp = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        erp.createContext("/") { ex ->
            calls += "${ex.requestMethod} ${ex.requestURI.path}"
            val body = """{"data":{"name":"PINV-1","docstatus":1}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        erp.start()
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            val moshi = Moshi.Builder().build()
            val api = RetrofitFactory.createRetrofit("http://127.0.0.1:${erp.address.port}/", null).create(FrappeApi::class.java)
            // Three arguments are failing proxies, so any call on them other than the keyword flow
            // stops the test.
            val registry = ErpToolRegistry({ api }, moshi, unused(), PhotoStore(), GuidedModeManager(),
                ReminderManager(context, unused()), unused())
            val gate = ConfirmationGate()
            // Unconfined runs the sanitizer's coroutines directly on the calling thread.
            val sanitizer = KeywordSanitizer(unused(), context.getSharedPreferences("t", 0), CoroutineScope(Dispatchers.Unconfined))
            val executor = ToolExecutor(registry, gate, sanitizer, OfflineQueueRepository(unused(), moshi, context), moshi)
            val args = """{"doctype":"Purchase Invoice","name":"PINV-1"}"""

            // runBlocking drives this and the async on one thread, so execute starts only once the
            // test suspends in first() below.
            val cancelled = async { executor.execute("erpnext_submit", args) }
            // Resumes at the first non-null pending write, that is, once execute has reached the
            // gate.
            val request = gate.pendingWrite.filterNotNull().first()
            assertEquals(ConfirmationRequest("erpnext_submit", "Purchase Invoice", "PINV-1", mapOf("action" to "Submit document"), true), request)
            gate.resolve(ConfirmDecision.CANCEL)
            assertEquals(CancelledResult(), cancelled.await())
            // No request arrived, so the cancel took effect before any network call.
            assertEquals(emptyList<String>(), calls)

            val confirmed = async { executor.execute("erpnext_submit", args) }
            gate.pendingWrite.filterNotNull().first()
            gate.resolve(ConfirmDecision.CONFIRM)
            val result = confirmed.await()
            assertTrue(result.toString(), result is SuccessResult && "PINV-1" in result.content)
            // Only the confirmed run reached the server: one POST to the submit path of the
            // document.
            assertEquals(listOf("POST /api/resource/Purchase Invoice/PINV-1/submit"), calls)
            assertEquals("Purchase Invoice", gate.undoWindow.value?.docType)
        } finally {
            erp.stop(0)
        }
    }
}
