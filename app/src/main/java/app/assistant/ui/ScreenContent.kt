/*
 * Draws the assistant screen: a welcome view when there are no messages, otherwise a reversed lazy
 * list of messages with an optional live speech preview, plus an overlaid confirmation bar, mic
 * button and faint label. Every input is a State read inside invoke, so changes to speech,
 * messages, pending write or voice state recompose the screen. Taps go to the view model, and the
 * mic start call also receives the context and permission launcher.
 */
package app.assistant.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.erp.tools.ConfirmationRequest
import app.dispatch.SpeechState
import app.speech.VoiceState

class ScreenContent(
    private val viewModel: AssistantViewModel,
    private val listState: LazyListState,
    private val speechState: State<SpeechState?>,
    private val messagesState: State<List<ChatMessage>>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingWriteState: State<ConfirmationRequest?>,
    private val voiceState: State<VoiceState>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // With no messages, tapping a suggestion submits it as a message, which makes the list
            // non-empty on a later recomposition.
            if (messagesState.value.isEmpty()) {
                WelcomeContent({ suggestion -> viewModel.submitMessage(suggestion) })
            } else {
                // reverseLayout puts index 0 at the bottom, so the newest row sits there and the
                // scroll jobs reach it with item 0.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    reverseLayout = true,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This is emitted before the messages, so with reverse layout the speech
                    // preview becomes item 0 and shows below the newest message.
                    speechState.value?.let { speech -> item { SpeechPreview(speech) } }
                    // Reversing gives newest-first order: messages A, B, C become C, B, A, and
                    // every index handed to the row content points into this reversed copy.
                    val messages = messagesState.value.reversed()
                    val itemContent = ListItemContent(messages, viewModel)
                    // Keys are message ids, so ids must be unique within the list; the content
                    // type is null for every row.
                    items(
                        count = messages.size,
                        key = IndexedItemMapper<Any>(messages, 0) { message -> message.id },
                        contentType = IndexedItemMapper<Any?>(messages, 1) { null },
                    ) { index -> itemContent(this, index) }
                }
            }
            // The confirm bar appears only while a write is pending. It is drawn over the list at the
            // bottom.
            val pendingWrite = pendingWriteState.value
            if (pendingWrite != null) {
                ConfirmationBar(
                    pendingWrite,
                    { viewModel.confirm() },
                    { viewModel.cancel() },
                    Modifier.align(Alignment.BottomCenter).padding(16.dp),
                )
            }
            MicButton(
                voiceState.value,
                { viewModel.startListening(context, launcher) },
                { viewModel.stopListening() },
                Modifier.align(Alignment.TopEnd).padding(top = 20.dp, end = 8.dp),
            )
            Text(
                text = "v1.0.161",
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                fontSize = 11.sp,
            )
        }
    }
}
