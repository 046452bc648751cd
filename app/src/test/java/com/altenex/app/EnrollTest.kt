/*
 * Checks MainActivity's enrollment screen against StandInBackend by typing the worker URL, API key
 * and secret and pressing Connect. A good secret leads on to onboarding and leaves the backend's
 * device token and URL in prefs. A wrong secret, an unreachable ERP and an unreachable worker each
 * show their own message and leave the app unenrolled. The last test skips the screen: it writes
 * the prefs a sync needs and runs KeywordSyncWorker once to check what lands in the keyword table.
 */
package com.altenex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import app.di.AppComponent
import backend.StandInBackend
import com.altenex.app.ui.MainActivity
import com.altenex.app.worker.KeywordSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Enrollment against the stand-in backend, typed into the enrollment screen; then the keyword sync. */
@RunWith(AndroidJUnit4::class)
class EnrollTest {
    /**
     * No activity of its own; it attaches to the one each test launches through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A new backend per test instance, so tokens, keywords and reachability flags never carry
     * over.
     */
    private val backend = StandInBackend()
    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component get() = app.generatedComponent() as AppComponent

    /**
     * Closed directly, since no test here closes the backend itself.
     */
    @After
    fun stop() = backend.close()

    /**
     * Fills the three fields in screen order and presses Connect; only the secret varies between
     * calls.
     */
    private fun enroll(secret: String) {
        compose.onNodeWithText("Worker URL").performTextInput(backend.url)
        compose.onNodeWithText("API Key").performTextInput("api-key")
        compose.onNodeWithText("API Secret").performTextInput(secret)
        compose.onNodeWithText("Connect").performClick()
    }

    /**
     * Matches whole text only, unlike the chat tests, and fails after 10 seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun enrollmentLeadsToOnboardingWithTheUsersFirstName() {
        ActivityScenario.launch(MainActivity::class.java).use {
            enroll("api-secret")
            // The first name shown comes from the user data the backend returns on enrollment.
            waitForText("Welcome, Ada!")
        }
        val prefs = component.prefsProvider.get()
        assertTrue(prefs.getBoolean("is_enrolled", false))
        // The stored token must be one the backend issued and still accepts.
        assertTrue(prefs.getString("device_token", null) in backend.deviceTokens)
        assertEquals(backend.url, prefs.getString("worker_base_url", null))
    }

    @Test
    fun connectStaysOffUntilEveryFieldIsFilledAndEachFailureShowsItsMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Worker URL").performTextInput(backend.url)
            compose.onNodeWithText("API Key").performTextInput("api-key")
            // Connect stays disabled while API Secret is still empty.
            compose.onNodeWithText("Connect").assertIsNotEnabled()
            compose.onNodeWithText("API Secret").performTextInput("wrong")
            compose.onNodeWithText("Connect").performClick()
            waitForText("API key or secret is incorrect.")

            // The backend now reports the ERP as unreachable while the credentials are still
            // checked through it, giving a separate message.
            backend.erpReachable = false
            compose.onNodeWithText("Connect").performClick()
            waitForText("Cannot reach ERPNext — check URL.")

            // Replaces the URL typed earlier; an .invalid host never resolves, so the worker
            // itself cannot be reached.
            compose.onNodeWithText(backend.url).performTextReplacement("http://worker.invalid/")
            compose.onNodeWithText("Connect").performClick()
            waitForText("Cannot reach Worker. Check URL and network.")
        }
        // None of the three failed attempts may leave the app marked enrolled.
        assertTrue(!component.prefsProvider.get().getBoolean("is_enrolled", false))
    }

    @Test
    fun keywordSyncStoresTheBackendsKeywords() = runBlocking {
        // One keyword with server version 3, which the sync should copy into the local table.
        backend.keywords += StandInBackend.Keyword("Acme Corp", "CUSTOMER_1", "customer", 3)
        val token = "device-token"
        backend.deviceTokens += token
        // Only the URL, token and topic the worker reads are written; the enrolled flags are not
        // needed for a direct run.
        component.prefsProvider.get().edit().putString("worker_base_url", backend.url)
            .putString("device_token", token).putString("ntfy_topic", "t").commit()
        val worker = TestListenableWorkerBuilder.from(app, KeywordSyncWorker::class.java as Class<out ListenableWorker>)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).build()
        // startWork returns a future; get() blocks until the sync finishes, and Result.success()
        // compares equal across instances.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
        // single() also asserts that exactly one active entry was stored.
        val stored = AppComponent.keywordEntryDao(component).getActiveEntries().single()
        assertEquals("CUSTOMER_1", stored.codeword)
        // The highest stored server version is the 3 that came from the backend.
        assertEquals(3L, AppComponent.keywordEntryDao(component).getMaxServerVersion())
    }
}
