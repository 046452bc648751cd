/*
 * Drives MainActivity's chat end to end under Robolectric, with StandInBackend answering
 * enrollment, chat and tool calls. Each test either types through the enrollment screen or calls
 * enrolled() to write the enrolled prefs directly. It then launches the activity with chat{},
 * sends through the text field and Send button, and waits for the backend's "You said:" echo.
 * Afterwards it checks three things: what the backend recorded in chatRequests, each a request
 * body paired with a second value that is null or "smart"; what Room stored; and
 * SharedPreferences, all reached through the app's generated AppComponent.
 */
package com.altenex.app

import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertNull
import com.altenex.app.worker.ConfigCheckWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.ListenableWorker
import app.di.AppComponent
import backend.StandInBackend
import com.altenex.app.data.local.entity.KeywordEntryEntity
import com.altenex.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The chat route through MainActivity against the stand-in backend's LLM. */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    /**
     * createEmptyComposeRule launches no activity of its own; it attaches to whatever
     * ActivityScenario starts inside chat{}.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new instance per test, so each test gets its own backend, with empty
     * deviceTokens and chatRequests and no delay carried over.
     */
    private val backend = StandInBackend()
    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    /**
     * The cast relies on generatedComponent returning AppComponent; the providers below hand out
     * the app's own prefs and database, so what the test writes is what the app reads.
     */
    private val component get() = app.generatedComponent() as AppComponent
    private val prefs get() = component.prefsProvider.get()
    private val db get() = component.databaseProvider.get()

    @After
    fun stop() {
        // aReplyAndAnErrorsDetailsAreCopied closes the backend itself mid-test, so a failure from
        // closing it again is swallowed here instead of failing teardown.
        runCatching { backend.close() }
    }

    /**
     * Skips the enrollment screen by registering a token with the backend and writing the prefs
     * that enrollment leaves behind; it must run before chat{} so the activity reads them at
     * launch.
     */
    private fun enrolled() {
        val token = "chat-token"
        backend.deviceTokens += token
        // The app's scheduled scans would otherwise run beside the test, against its stand-ins.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        // commit() writes synchronously, so the values are in place before MainActivity starts and
        // reads them.
        prefs.edit().putBoolean("is_enrolled", true).putBoolean("onboarding_done", true)
            .putString("worker_base_url", backend.url).putString("device_token", token)
            .putString("ntfy_topic", "t").commit()
    }

    /**
     * use{} closes the scenario when the block returns, destroying the activity; a second chat{}
     * in one test is therefore a full restart.
     */
    private fun chat(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /**
     * Fails after 10 seconds if no node matches; substring matching is on by default, so "You
     * said: x" also matches a longer rendered reply.
     */
    private fun waitForText(text: String, substring: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun send(text: String) {
        // hasSetTextAction expects exactly one editable field on screen; onNode fails if there are
        // none or several.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun sendAndWait(text: String) {
        send(text)
        // The reply echoes the sent text, so waiting for it ensures the turn finished before the
        // next send.
        waitForText("You said: $text")
    }

    /**
     * For each recorded request, takes the last user-role message, the turn that request answered;
     * sending "first" then "second" gives ["first", "second"].
     */
    private fun userTurns() = backend.chatRequests.map { (body, _) ->
        @Suppress("UNCHECKED_CAST")
        (body["messages"] as List<Map<String, Any?>>).last { it["role"] == "user" }["content"]
    }

    /**
     * Text of the clipboard's first item, or null when nothing has been copied.
     */
    private val clipboardText get() =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun scriptedRunEnrollsSendsTwoMessagesAndKeepsTheHistory() {
        chat {
            compose.onNodeWithText("Worker URL").performTextInput(backend.url)
            compose.onNodeWithText("API Key").performTextInput("api-key")
            compose.onNodeWithText("API Secret").performTextInput("api-secret")
            compose.onNodeWithText("Connect").performClick()
            waitForText("Start chatting")
            compose.onNodeWithText("Start chatting").performClick()
            waitForText("How can I help?")
            assertTrue(prefs.getBoolean("onboarding_done", false))
            sendAndWait("Hello there")
            sendAndWait("What is on today?")
            // The reply is rendered as markdown: the stand-in's ** and _ are gone.
            assertTrue(compose.onAllNodesWithText("**", substring = true).fetchSemanticsNodes().isEmpty())
            // The reply names the tier its request used; plain messages stay on the standard one.
            waitForText("(standard tier)")
        }
        // Sorting by timestamp puts the rows in send order, so index 0 is the first user turn and
        // index 3 the second reply.
        val saved = runBlocking { db.chatMessageDao().getRecent(10) }.sortedBy { it.timestamp }
        assertEquals(listOf("user", "assistant", "user", "assistant"), saved.map { it.role })
        assertEquals("Hello there", saved[0].content)
        // The stored reply keeps its raw markdown even though the screen shows it rendered.
        assertTrue(saved[3].content.startsWith("**You said:** What is on today?"))
        // Reopened, the chat shows its history.
        chat {
            waitForText("You said: Hello there")
            waitForText("You said: What is on today?")
        }
    }

    @Test
    fun aMessageSentWhileAReplyRunsIsQueuedAfterIt() {
        enrolled()
        // Each reply is held for 1.5 s, so "second" is typed while "first" is still being
        // answered; the queue hint marks that state.
        backend.chatDelayMs = 1_500
        chat {
            send("first")
            waitForText("Type to queue your next message")
            send("second")
            waitForText("You said: first")
            waitForText("You said: second")
        }
        // The queued message went out as its own request, after the first one and not merged with
        // it.
        assertEquals(listOf("first", "second"), userTurns())
        val saved = runBlocking { db.chatMessageDao().getRecent(10) }.sortedBy { it.timestamp }
        // Both user rows come before the replies because the queued message is saved when it is
        // sent, before the first reply lands.
        assertEquals(listOf("user", "user", "assistant", "assistant"), saved.map { it.role })
    }

    @Test
    fun theDraftIsKeptAcrossARestart() {
        enrolled()
        // Typing alone, with no send, stores the draft under "input_draft"; the second launch must
        // show it back in the field.
        chat { compose.onNode(hasSetTextAction()).performTextInput("half a thought") }
        assertEquals("half a thought", prefs.getString("input_draft", null))
        chat { compose.onNode(hasSetTextAction() and hasText("half a thought")).assertExists() }
    }

    @Test
    fun anEmptyChatOffersSuggestionsAndRotatesTheTip() {
        enrolled()
        chat {
            waitForText("How can I help?")
            waitForText("Try: What are my open job cards?")
            // Advances the Compose clock just over four seconds, enough for the tip to move on to
            // the next suggestion.
            compose.mainClock.advanceTimeBy(4_100)
            waitForText("Try: Show this week's sales orders")
            // Requiring a click action picks the suggestion chip and not the "Try: …" tip line
            // that holds the same words.
            compose.onNode(hasText("What are my open job cards?") and hasClickAction()).performClick()
            waitForText("You said: What are my open job cards?")
        }
    }

    @Test
    fun theThirdThanksGetsTheThankYouMessageOnce() {
        enrolled()
        chat {
            // Three differently worded thanks; the special message should follow the third.
            listOf("thanks", "thank you!", "thanks a lot").forEach { sendAndWait(it) }
            waitForText("You've thanked me 3 times now!")
            // A fourth thanks must not bring the message again; the count below allows exactly one
            // stored copy.
            sendAndWait("thanks again")
        }
        val saved = runBlocking { db.chatMessageDao().getRecent(20) }
        assertEquals(1, saved.count { it.content.startsWith("You've thanked me 3 times now!") })
        assertTrue(prefs.getBoolean("easter_egg_shown", false))
    }

    @Test
    fun frustrationMovesToTheSmartTier() {
        enrolled()
        chat {
            // Waits for each echo by the message's first eight characters, e.g. "You said: this is
            // ", before sending the next.
            listOf("this is broken!!", "still not working, useless", "wrong again, I hate this").forEach { send(it); waitForText("You said: ${it.take(8)}") }
            waitForText("(smart tier)")
        }
        // The first two frustrated messages go out with no tier marker; only the third is sent as
        // "smart".
        assertEquals(listOf(null, null, "smart"), backend.chatRequests.map { it.second })
    }

    @Test
    fun thumbsAreStoredAndThumbsDownMovesToTheSmartTier() {
        enrolled()
        chat {
            sendAndWait("show stock")
            compose.onNodeWithContentDescription("Poor response").performClick()
            // Polls the database until some recent message has "down" feedback; runBlocking is
            // needed because the DAO calls suspend.
            compose.waitUntil(5_000) { runBlocking { db.chatMessageDao().getRecent(5) }.any { runBlocking { db.feedbackDao().getFeedback(it.id) } == "down" } }
            sendAndWait("show orders")
            // onLast picks the newest reply's button, since earlier replies still show theirs.
            compose.onAllNodesWithContentDescription("Good response").onLast().performClick()
            compose.waitUntil(5_000) { runBlocking { db.chatMessageDao().getRecent(5) }.any { runBlocking { db.feedbackDao().getFeedback(it.id) } == "up" } }
            sendAndWait("show items")
        }
        // Only the message right after the thumbs-down goes out as "smart"; after the thumbs-up
        // the next one is back to null.
        assertEquals(listOf(null, "smart", null), backend.chatRequests.map { it.second })
    }

    @Test
    fun aReplyAndAnErrorsDetailsAreCopied() {
        enrolled()
        chat {
            sendAndWait("copy me")
            compose.onNodeWithContentDescription("Copy reply").performClick()
            waitForText("Copied")
            // The clipboard gets the reply's raw markdown, not the rendered text.
            assertTrue(clipboardText!!.startsWith("**You said:** copy me"))
            // With the backend closed, the next chat request cannot connect, which produces the
            // error card checked below.
            backend.close()
            send("anyone there?")
            waitForText("Something went wrong")
            compose.onNodeWithText("Show details").performClick()
            waitForText("ConnectException")
            compose.onNodeWithContentDescription("Copy error details").performClick()
            assertTrue(clipboardText!!.contains("ConnectException"))
        }
    }

    @Test
    fun thePrivacyFilterSendsCodeWordsAndShowsRealWords() {
        enrolled()
        // Stores a keyword before launch, mapping the real word "Acme Corp" to the codeword
        // "CUSTOMER_1".
        runBlocking { db.keywordEntryDao().insert(KeywordEntryEntity("k1", "Acme Corp", "CUSTOMER_1", "customer", serverVersion = 1)) }
        chat {
            // With a keyword already stored, the chat must open without the setup notice.
            assertTrue(compose.onAllNodesWithText("Setting up privacy filter", substring = true).fetchSemanticsNodes().isEmpty())
            send("Quote for Acme Corp")
            waitForText("You said: Quote for Acme Corp")
        }
        // The backend received the codeword in place of the real word, while the screen above
        // showed the real word.
        assertEquals(listOf("Quote for CUSTOMER_1"), userTurns())
        // The whole request body is checked, not just the user turn, so the real word appears
        // nowhere in what was sent.
        assertFalse(backend.chatRequests.single().first.toString().contains("Acme"))
    }

    @Test
    fun aPendingConfigCheckIsPutToTheAssistant() {
        enrolled()
        chat {
            waitForText("How can I help?")
            // Runs ConfigCheckWorker once, directly, through the app's worker factory so it gets
            // the app's dependencies; the cast fits from()'s parameter type.
            TestListenableWorkerBuilder.from(app, ConfigCheckWorker::class.java as Class<out ListenableWorker>)
                .setWorkerFactory(app.workManagerConfiguration.workerFactory).build().startWork().get()
            // The pending check reaches the assistant as a chat message prefixed "[CONFIG CHECK]".
            waitForText("You said: [CONFIG CHECK] Check: Negative stock allowed")
            // Once the check has been put to the assistant, the holder's state is cleared back to
            // null.
            assertNull(component.configCheckHolderProvider.get().state.value)
        }
    }
}
