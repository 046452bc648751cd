package app.assistant.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

class VoiceErrorSnackbarJob(
    private val viewModel: AssistantViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) {
    suspend fun run() {
        // Suspends for as long as voice events arrive, showing each in the snackbar.
        viewModel.voiceEvents.collect { showSpeechRecognitionFallback(it) }
    }

    suspend fun showSpeechRecognitionFallback(rawError: String) {
        // Any error other than STT_UNAVAILABLE is shown as its raw text with no action.
        if (rawError != "STT_UNAVAILABLE") {
            snackbarHostState.showSnackbar(rawError, null, true, SnackbarDuration.Long)
            return
        }
        val result = snackbarHostState.showSnackbar("No speech recognition found", "Install FUTO", true, SnackbarDuration.Indefinite)
        // The page opens only when the result is ActionPerformed.
        if (result == SnackbarResult.ActionPerformed) {
            // Open the page of a speech recognizer the user can install
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://voiceinput.futo.org/"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
