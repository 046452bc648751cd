/*
 * Runs push-to-talk voice turns through MainActivity's chat screen against a StandInBackend whose
 * url and token are written into prefs before each launch. While an activity is up, a watcher
 * coroutine records every voiceState value into states, and the tests compare that history with
 * consecutive repeats removed. Each test arranges microphone permission, a recognition service and
 * backend behaviour. It then taps the mic, drives the recogniser or recorder through Robolectric
 * shadows, and waits with until, waitForState or waitForText. Finally it checks the backend's
 * recorded stt, tts and chat requests and what the app started.
 */
package com.altenex.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import app.di.AppComponent
import app.speech.VoiceState
import app.speech.VoiceState.IDLE
import app.speech.VoiceState.INTERRUPTED
import app.speech.VoiceState.LISTENING
import app.speech.VoiceState.PROCESSING
import app.speech.VoiceState.SPEAKING
import backend.StandInBackend
import com.altenex.app.service.VoiceService
import com.altenex.app.ui.MainActivity
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Push-to-talk voice turns through the chat screen, under Robolectric's media, speech and TTS shadows. */
@RunWith(AndroidJUnit4::class)
class VoiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance per test, so each test gets its own backend; stop() closes it.
     */
    private val backend = StandInBackend()
    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    private val component get() = app.generatedComponent() as AppComponent
    private val voice get() = component.speechServiceProvider.get()
    /**
     * Synchronized because the collector appends on whichever thread sets the state while the test
     * thread reads; distinctUntilChanged locks the same list while filtering.
     */
    private val states = Collections.synchronizedList(mutableListOf<VoiceState>())
    /**
     * Unconfined runs the collector at once inside launch, so the StateFlow's current value (IDLE
     * before a turn) is recorded before the test block starts.
     */
    private val watcher = CoroutineScope(Dispatchers.Unconfined)

    /** How long the stand-in's audio plays (ms). */
    private var playbackMs = 0

    @Before
    fun enrolled() {
        // This token is the device_token written to prefs below.
        backend.deviceTokens += "voice-token"
        // The app's scheduled scans would otherwise run beside the test, against its stand-ins.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        component.prefsProvider.get().edit().putBoolean("is_enrolled", true).putBoolean("onboarding_done", true)
            .putString("worker_base_url", backend.url).putString("device_token", "voice-token")
            .putString("ntfy_topic", "t").putString("elevenlabs_voice_en", "en-voice").commit()
        // Every media source then reports playbackMs as its duration with no preparation delay;
        // the lambda reads the field on each call, so a test that sets it before launching still
        // takes effect.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(playbackMs, 0) }
    }

    @After
    fun stop() {
        watcher.cancel()
        // A failure while closing the backend is swallowed rather than failing the test.
        runCatching { backend.close() }
    }

    /**
     * The watcher starts only after the activity launches, and use closes the scenario when block
     * returns or throws.
     */
    private fun chat(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        watcher.launch { voice.voiceState.collect { states += it } }
        block(it)
    }

    private fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /**
     * Registers a service answering RecognitionService.SERVICE_INTERFACE so the package manager
     * reports a speech recogniser; tests without it take the no-recogniser path.
     */
    private fun recogniserInstalled() {
        val recogniser = ComponentName("org.futo.voiceinput", "org.futo.voiceinput.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recogniser)
        shadowOf(app.packageManager).addIntentFilterForService(recogniser, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Takes the first node because more than one node may carry the same description.
     */
    private fun tapMic(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()

    /** Waits for [condition], running the main looper's due tasks meanwhile (a condition off the screen doesn't). */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Polls only the current value, so a state passed through quickly can be missed here; states
     * still holds it.
     */
    private fun waitForState(state: VoiceState) = until { voice.voiceState.value == state }

    /**
     * Substring match, so the reply only needs to contain the text; unlike until, this does not
     * idle the main looper itself.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A results Bundle with a single candidate, in the form recogniser callbacks deliver it.
     */
    private fun recognised(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun scriptedVoiceTurnRecordsTranscribesSendsAndSpeaksTheReply() {
        grantMic()
        chat {
            tapMic("Push to talk")
            // No recogniser on this device: the snackbar offers one, and the recorder listens for the backend's stt.
            waitForText("No speech recognition found")
            assertEquals(LISTENING, voice.voiceState.value)
            // The microphone: what the recorder writes, the stand-in's stt reads back as text.
            File(component.speechControllerProvider.get().audioFile!!.path).writeText("What is on today?")
            tapMic("Release to send")
            waitForText("You said: What is on today?")
            // Waits for the whole turn: speech has happened and the state is back to IDLE.
            until { states.last() == IDLE && SPEAKING in states }
            // The snackbar's install action starts an activity, which is checked after the
            // scenario closes.
            compose.onNodeWithText("Install FUTO").performClick()
        }
        assertEquals(listOf(IDLE, LISTENING, PROCESSING, SPEAKING, IDLE), states.distinctUntilChanged())
        // single() also checks that the backend got exactly one stt request; each multipart part's
        // second value holds its bytes.
        assertEquals("What is on today?", backend.sttRequests.single()["audio"]!!.second.decodeToString())
        assertEquals("en", backend.sttRequests.single()["language"]!!.second.decodeToString())
        // The reply was spoken in the voice chosen in prefs, inside the foreground voice service.
        val spoken = backend.ttsRequests.single()
        assertTrue((spoken["text"] as String).startsWith("**You said:** What is on today?"))
        assertEquals("en-voice", spoken["voice_id"])
        // Drains every started service until the queue returns null, looking for the voice
        // service's start action.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == VoiceService.ACTION_START })
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.dataString == "https://voiceinput.futo.org/" })
        // No temporary recording or reply audio is left in the cache after the turn.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.endsWith(".mp3") || it.name.startsWith("stt_") })
    }

    @Test
    fun aDeniedPermissionDoesNotListenAndABlankTranscriptSendsNothing() {
        // A recogniser is registered, but the microphone is not granted yet.
        recogniserInstalled()
        chat { scenario ->
            tapMic("Push to talk")
            // Answers the recorded permission request as denied by calling the activity's result
            // callback directly.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(IDLE, voice.voiceState.value)
            grantMic()
            tapMic("Push to talk")
            waitForState(LISTENING)
            // ERROR_NO_MATCH ends listening with no transcript, which must return to IDLE and
            // leave chatRequests empty.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            waitForState(IDLE)
        }
        // Checked after the scenario closes: the recogniser has been destroyed.
        assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer().let { shadowOf(it).isDestroyed })
        assertEquals(listOf(IDLE, LISTENING, IDLE), states.distinctUntilChanged())
        assertTrue(backend.chatRequests.isEmpty())
    }

    @Test
    fun theDeviceRecogniserTurnIsInterruptedByALanguageChange() {
        grantMic()
        recogniserInstalled()
        // A minute of reply audio keeps the player busy until the language change interrupts it.
        playbackMs = 60_000
        chat { scenario ->
            tapMic("Push to talk")
            waitForState(LISTENING)
            val recogniser = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertEquals("en-US", recogniser.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
            recogniser.triggerOnPartialResults(recognised("show"))
            // Partial results appear in partialTranscript before the final result arrives.
            until { voice.partialTranscript.value == "show" }
            recogniser.triggerOnResults(recognised("show stock"))
            waitForText("You said: show stock")
            until { voice.player.mediaPlayer != null }
            assertEquals(SPEAKING, voice.voiceState.value)
            // Switching the qualifier to th and recreating the activity interrupts the spoken
            // reply; afterwards the player is released and the voice's locale is th.
            RuntimeEnvironment.setQualifiers("th")
            scenario.recreate()
            waitForState(IDLE)
        }
        assertEquals(listOf(IDLE, LISTENING, PROCESSING, SPEAKING, INTERRUPTED, IDLE), states.distinctUntilChanged())
        assertNull(voice.player.mediaPlayer)
        assertEquals("th", voice.locale.language)
    }

    @Test
    fun withoutTheBackendsVoiceTheDeviceSpeaksAndTheServiceEndsWithTheTurn() {
        // With the backend's tts unavailable, the reply is spoken by the device's TextToSpeech.
        backend.ttsAvailable = false
        grantMic()
        recogniserInstalled()
        chat {
            tapMic("Push to talk")
            waitForState(LISTENING)
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognised("hello"))
            until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
            // Starts VoiceService directly with ACTION_START to inspect its foreground
            // notification id and service type.
            val service = Robolectric.buildService(VoiceService::class.java, Intent(VoiceService.ACTION_START)).create().startCommand(0, 1).get()
            assertEquals(2001, shadowOf(service).lastForegroundNotificationId)
            assertEquals(130, service.foregroundServiceType)
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The test reports the engine's initialisation as SUCCESS itself, then waits for
            // spoken text.
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            until { tts.lastSpokenText != null }
            assertTrue(tts.lastSpokenText.startsWith("**You said:** hello"))
            waitForState(IDLE)
            // The service stopped itself once the turn returned to IDLE.
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
        assertEquals(listOf(IDLE, LISTENING, PROCESSING, SPEAKING, IDLE), states.distinctUntilChanged())
    }

    @Test
    fun aTranscriptReadyWhileATypedReplyRunsWaitsForIt() {
        grantMic()
        recogniserInstalled()
        // Each chat reply is held for 1.5 s, so the typed reply is still running when the voice
        // transcript is ready.
        backend.chatDelayMs = 1_500
        chat {
            compose.onNode(hasSetTextAction()).performTextInput("first")
            compose.onNodeWithContentDescription("Send").performClick()
            waitForText("Type to queue your next message")
            tapMic("Push to talk")
            waitForState(LISTENING)
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(recognised("show stock"))
            // The voice reply only appears after the typed one, so chatRequests[1] below is the
            // voice turn's request.
            waitForText("You said: show stock")
        }
        // The voice turn began after the typed reply: its context holds that answer.
        assertTrue(backend.chatRequests[1].first["messages"].toString().contains("You said:** first"))
    }

    /**
     * Drops an element only when it equals the one before it, so [IDLE, IDLE, LISTENING, IDLE]
     * becomes [IDLE, LISTENING, IDLE]. Synchronized on the list itself, the same lock the
     * synchronized list takes for its adds.
     */
    private fun <T> List<T>.distinctUntilChanged() = synchronized(this) { filterIndexed { i, s -> i == 0 || this[i - 1] != s } }
}
