package recording

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** Records the microphone to an AAC (.m4a) file for speech-to-text. */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null

    fun start(file: File) {
        val r = MediaRecorder(context)
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioSamplingRate(16_000)
        r.setOutputFile(file.absolutePath)
        r.prepare()
        r.start()
        recorder = r
    }

    /** Stops and frees the recorder; a recording too short to stop cleanly is dropped silently. */
    fun release() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        r.release()
    }
}
