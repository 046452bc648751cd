package app.speech

import A.h_2
import A0.q_2
import C.j_2
import I4.A_2
import I4.B_2
import I4.C_2
import I4.D_2
import I4.F_2
import I4.G_2
import I4.y_2
import android.content.Context
import android.media.AudioManager
import android.speech.SpeechRecognizer
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withContext
import app.network.NetworkConfigProvider
import r.p0_2
import recording.AudioRecorder
import y.d_2

/**
 * Speech-to-text: holds the system [SpeechRecognizer] and records audio that is
 * uploaded to the configured server's /stt endpoint.
 */
class SpeechController(
    internal val context: Context,
    private val networkConfigProvider: NetworkConfigProvider,
) {

    companion object {
        val SUPPORTED_LOCALES: List<Locale> = listOf(
            Locale.ENGLISH,
            Locale("th"),
            Locale.CHINESE,
            Locale("vi"),
        )
    }

    /**
     * These fields are written by the recording producer and read elsewhere, so they are volatile
     * for cross-thread visibility.
     */
    @Volatile private var recognizer: SpeechRecognizer? = null
    @Volatile internal var recorder: AudioRecorder? = null
    @Volatile internal var audioFile: File? = null
    @Volatile internal var resultChannel: SendChannel<RecognitionResult>? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val streamTypes = intArrayOf(
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_RING,
    )
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile internal var locale: Locale = Locale.getDefault()

    private fun unmuteStreams() {
        for (stream in streamTypes) {
            // Each stream is unmuted separately, so an exception on one does not stop the rest
            // from being unmuted.
            runCatching { audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0) }
        }
    }

    /** Uploads [file] and, if known, its language as multipart form data to the /stt endpoint. */
    private suspend fun transcribe(file: File, locale: Locale): String? {
        // Without a network config the upload fails fast instead of sending an unauthenticated
        // request.
        val config = networkConfigProvider.currentConfig() ?: throw IllegalStateException("Not enrolled")
        // A blank language or "und" (undetermined) gives null, so no language part is added to the
        // form.
        val language = locale.language.takeIf { it.isNotBlank() && it != "und" }

        val clientBuilder = C_2()
        clientBuilder.a(30L, TimeUnit.SECONDS)
        clientBuilder.b(60L, TimeUnit.SECONDS)
        val client = D_2(clientBuilder)

        val audioPart: A_2 = d_2.p("audio", "audio.m4a", F_2(y_2.a("audio/mp4"), file, 0))
        val languageBody: G_2? = if (language != null) j_2.n(language, y_2.a("text/plain")) else null
        val bodyBuilder = q_2()
        bodyBuilder.V(B_2.f)
        bodyBuilder.d(audioPart.a!!, audioPart.b)
        if (languageBody != null) {
            (bodyBuilder.w as ArrayList<A_2>).add(d_2.p("language", null, j_2.n(language!!, null)))
        }
        val body: B_2 = bodyBuilder.j()

        val requestBuilder = h_2(1)
        requestBuilder.I(config.workerBaseUrl.trimEnd('/') + "/stt")
        requestBuilder.u("Authorization", "Bearer " + config.deviceToken)
        requestBuilder.w("POST", body)
        val request: p0_2 = requestBuilder.i()
        // The request itself is executed on the IO dispatcher.
        return withContext(Dispatchers.IO) { executeTranscription(client, request) }
    }

}
