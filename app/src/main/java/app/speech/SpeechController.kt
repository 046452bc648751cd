/*
 * Offers two speech-to-text paths that share mutable state. listen drives the platform
 * SpeechRecognizer inside a callbackFlow. record hands off to RecordingProducer, which stores its
 * recorder, file and channel on this controller. stopListening is the common trigger: it asks any
 * live recogniser to finish and, if a recording is running, releases it, uploads the file on a
 * background scope and completes that flow's channel. The volatile fields let stopListening see
 * what a running flow published, and each flow clears its own fields when it closes.
 */
package app.speech

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.network.NetworkConfigProvider
import com.altenex.app.data.remote.model.SttTranscriptResponse
import com.squareup.moshi.Moshi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import recording.AudioRecorder

/**
 * Speech-to-text: holds the system [SpeechRecognizer] and records audio that is
 * uploaded to the configured server's /stt endpoint.
 */
class SpeechController(
    internal val context: Context,
    private val networkConfigProvider: NetworkConfigProvider,
) {

    companion object {
        /**
         * Fixed list of English, Thai, Chinese and Vietnamese locales exposed to callers.
         */
        val SUPPORTED_LOCALES: List<Locale> = listOf(
            Locale.ENGLISH,
            Locale("th"),
            Locale.CHINESE,
            Locale("vi"),
        )
    }

    /**
     * Most recent recogniser from listen. A closing flow clears it only if it still holds its own
     * instance, so a newer session's recogniser survives an older session's teardown.
     */
    @Volatile internal var recognizer: SpeechRecognizer? = null
    /**
     * These three are set by RecordingProducer while a recording runs and cleared on close or on a
     * failed start; stopListening uploads only when all three are non-null.
     */
    @Volatile internal var recorder: AudioRecorder? = null
    @Volatile internal var audioFile: File? = null
    @Volatile internal var resultChannel: SendChannel<RecognitionResult>? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Streams toggled together by muteStreams and unmuteStreams.
     */
    private val streamTypes = intArrayOf(
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_RING,
    )
    /**
     * SupervisorJob keeps one failed upload from cancelling other work on this scope; uploads run
     * on the IO pool and are not tied to any collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Language of the current session, written by listen or RecordingProducer and read by
     * stopListening when it uploads; it defaults to the device locale.
     */
    @Volatile internal var locale: Locale = Locale.getDefault()

    /** Whether the device has a speech recogniser (a RecognitionService). */
    fun isRecognitionAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    /**
     * Listens through the device's recogniser (on the main thread): partial results, then one
     * [FinalResult] (blank when nothing was heard) or a [RecognitionError]. The streams stay muted
     * meanwhile, so the recogniser's beeps are not heard.
     */
    fun listen(locale: Locale): Flow<RecognitionResult> = callbackFlow {
        this@SpeechController.locale = locale
        val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = speechRecognizer
        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onPartialResults(partialResults: Bundle?) {
                // Only the top hypothesis is forwarded; a null bundle or an empty list sends
                // nothing.
                partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { trySend(PartialResult(it)) }
            }

            override fun onResults(results: Bundle?) {
                val transcript = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                // Confidence falls back to 0 when the recogniser supplies no scores.
                trySend(FinalResult(transcript, results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.firstOrNull() ?: 0f))
                // Closing the channel runs awaitClose, which tears the recogniser down.
                close()
            }

            override fun onError(error: Int) {
                // Nothing heard is a blank transcript, not an error.
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    trySend(FinalResult("", 0f))
                } else {
                    trySend(RecognitionError(error, "Speech recognition failed (error $error)"))
                }
                close()
            }
        })
        // Muting comes before startListening, and awaitClose unmutes, so the streams are restored
        // after a result, an error or cancellation.
        muteStreams()
        speechRecognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag())
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        )
        awaitClose {
            unmuteStreams()
            speechRecognizer.stopListening()
            speechRecognizer.destroy()
            if (recognizer === speechRecognizer)
                recognizer = null
        }
    }

    /**
     * Records the microphone for the backend's /stt: [RecordingStarted], then, once [stopListening]
     * ends the recording, one [FinalResult] or a [RecognitionError].
     */
    fun record(locale: Locale): Flow<RecognitionResult> = callbackFlow {
        // The producer runs as an extension of this ProducerScope, so it can call trySend, close
        // and awaitClose directly.
        with(RecordingProducer(this@SpeechController, locale)) { produceRecording() }
    }

    /** Ends the utterance: the recogniser reports what it heard, a recording is sent to /stt. */
    fun stopListening() {
        // A recogniser session finishes through its own listener callbacks; the rest of this
        // method applies only to an active recording.
        recognizer?.stopListening()
        val recorder = recorder ?: return
        val file = audioFile ?: return
        val channel = resultChannel ?: return
        // Recording stops before the upload; RecordingProducer's awaitClose clears the shared
        // fields once the channel is closed below.
        recorder.release()
        scope.launch {
            val result = try {
                // Server transcripts get a fixed confidence of 1, and a null transcript becomes an
                // empty string.
                FinalResult(transcribe(file, locale).orEmpty(), 1f)
            } catch (e: Exception) {
                RecognitionError(-1, "Transcription failed: ${e.message}")
            }
            // The file is deleted after both success and failure, before the result is sent.
            file.delete()
            channel.trySend(result)
            channel.close()
        }
    }

    /**
     * Each stream is adjusted on its own; runCatching swallows a failure so the remaining streams
     * are still changed.
     */
    private fun muteStreams() {
        for (stream in streamTypes) {
            runCatching { audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0) }
        }
    }

    /**
     * Mirror of muteStreams, called from listen's awaitClose.
     */
    internal fun unmuteStreams() {
        for (stream in streamTypes) {
            runCatching { audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0) }
        }
    }

    /** Uploads [file] and, if known, its language as multipart form data to the /stt endpoint. */
    private suspend fun transcribe(file: File, locale: Locale): String? {
        // With no network config this throws, and stopListening turns that into a
        // RecognitionError.
        val config = networkConfigProvider.currentConfig() ?: throw IllegalStateException("Not enrolled")
        // Only the language subtag is sent, so a Taiwan Chinese locale sends "zh". A blank or
        // "und" language leaves the field out.
        val language = locale.language.takeIf { it.isNotBlank() && it != "und" }

        // A new client is built for each upload, with a 30 s connect timeout and a 60 s read
        // timeout.
        val client = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .build()

        // The part is named audio, with filename audio.m4a and type audio/mp4, to match the m4a
        // file that the recording writes.
        val audioPart = MultipartBody.Part.createFormData("audio", "audio.m4a", file.asRequestBody("audio/mp4".toMediaType()))
        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addPart(audioPart)
            if (language != null) {
                addFormDataPart("language", language)
            }
        }.build()

        // Trailing slashes are trimmed, so a base URL ending in "/" still gives a single slash
        // before stt; the device token is sent as a bearer token.
        val request = Request.Builder()
            .url(config.workerBaseUrl.trimEnd('/') + "/stt")
            .header("Authorization", "Bearer " + config.deviceToken)
            .method("POST", body)
            .build()
        // The blocking execute call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) { executeTranscription(client, request) }
    }

    /** The transcript of a successful /stt call; an HTTP error throws. */
    private fun executeTranscription(client: OkHttpClient, request: Request): String? =
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "STT HTTP ${response.code}" }
            // A missing body returns null, which stopListening turns into an empty transcript.
            val json = response.body?.string() ?: return null
            // Malformed JSON makes Moshi throw, which stopListening turns into an error; a null
            // parse yields null.
            Moshi.Builder().build().adapter(SttTranscriptResponse::class.java).fromJson(json)?.text
        }

}
