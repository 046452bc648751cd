package app.assistant.ui

import android.content.Context
import app.constraints.MultiModeCollector

class FlowCollectJob(
    private val viewModel: AssistantViewModel,
    private val uiState: o0.r0_2,
    private val context: Context,
) {
    suspend fun run() {
        // Suspends for as long as voice events arrive, handing each to a collector built with kind
        // 3.
        viewModel.voiceEvents.collect(MultiModeCollector(3, uiState, context))
    }
}
