package app.assistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import app.speech.VoiceState
import kotlinx.coroutines.delay

/**
 * Rotates the prompt suggestion every few seconds while idle with
 * an empty input box.
 */
@Composable
internal fun TipRotator(state: VoiceState, text: String, tipIndex: MutableIntState) {
    // Keyed on emptiness rather than the text, so typing doesn't restart the timer; a non-idle
    // state ends rotation.
    LaunchedEffect(state, text.isEmpty()) {
        if (state != VoiceState.IDLE || text.isNotEmpty()) return@LaunchedEffect

        delay(4_000)
        while (true) {
            // Wraps around: with 3 suggestions, index 2 goes back to 0.
            tipIndex.intValue = (tipIndex.intValue + 1) % suggestions.size
            delay(4_000)
        }
    }
}
