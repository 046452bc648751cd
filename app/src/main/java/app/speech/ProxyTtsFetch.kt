/*
 * Requests spoken audio for one text from the engine's proxy API, using a stored voice for the
 * language. It writes the response body to a randomly named MP3 in the engine's cache directory
 * and plays it unless a stop was requested. The file is deleted whether playback succeeds or
 * throws.
 */
package app.speech

import com.altenex.app.data.remote.model.TtsRequest
import java.io.File
import java.util.Locale
import java.util.UUID

internal class ProxyTtsFetch(
    private val language: String,
    private val engine: ProxyTtsEngine,
    private val text: String,
) {
    suspend fun fetch() {
        // Languages other than th, vi and the zh variants use the English voice; a missing
        // preference sends a null voiceId.
        val voiceId =
            when (language.lowercase(Locale.ROOT)) {
                "th" -> engine.prefs.getString("elevenlabs_voice_th", null)
                "vi" -> engine.prefs.getString("elevenlabs_voice_vi", null)
                "zh", "zh-cn", "zh-tw" -> engine.prefs.getString("elevenlabs_voice_zh", null)
                else -> engine.prefs.getString("elevenlabs_voice_en", null)
            }
        val response = engine.api.synthesizeSpeech(TtsRequest(text, language, voiceId))
        if (!response.isSuccessful) {
            // A non-success status or a null body throws, so the caller sees the failure and
            // nothing is written.
            error("Proxy TTS HTTP ${response.code()}")
        }
        val body = response.body() ?: error("Empty proxy TTS body")
        val tempFile = File(engine.cacheDir, "${UUID.randomUUID()}.mp3")
        try {
            tempFile.outputStream().use { output ->
                body.byteStream().copyTo(output)
            }
            // A stop requested during the download skips playback, and the finally block still
            // removes the file.
            if (!engine.stopRequested) {
                engine.playFile(tempFile)
            }
        } finally {
            tempFile.delete()
        }
    }
}
