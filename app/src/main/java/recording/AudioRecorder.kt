package recording

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** Records the microphone to an AAC (.m4a) file for speech-to-text. */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null

    fun start(file: File) {
        val mediaRecorder = MediaRecorder(context)
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioSamplingRate(16_000)
        mediaRecorder.setOutputFile(file.absolutePath)
        mediaRecorder.prepare()
        mediaRecorder.start()
        recorder = mediaRecorder
    }

    /** Stops and frees the recorder; a recording too short to stop cleanly is dropped silently. */
    fun release() {
        val mediaRecorder = recorder ?: return
        recorder = null
        runCatching { mediaRecorder.stop() }
        mediaRecorder.release()
    }
}
