package app.constraints

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.model.WorkSpec
import app.assistant.ui.ChatHistoryRepository
import app.assistant.ui.ChatMessage
import app.assistant.ui.MessageRole
import com.altenex.app.data.local.entity.ChatMessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * One collector for several unrelated flows. Mode decides how owner, target and each value are
 * cast, and any mode above 6 takes the else branch.
 */
class MultiModeCollector : FlowCollector<Any?> {

    val owner: Any
    val target: Any?

    // Selects which kind of values this collector handles
    val mode: Int

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                val state = value as ConstraintsState
                (owner as OnConstraintsStateChangedListener).onConstraintsStateChanged(target as WorkSpec, state)
            }

            // Owner keeps the open interactions. A Focus adds one, an Unfocus removes the one it wraps,
            // and target then shows whether any remain.
            1 -> {
                val interaction = value as Interaction
                val addRemove = owner as MutableList<Any?>
                if (interaction is FocusInteraction.Focus) {
                    addRemove.add(interaction)
                } else if (interaction is FocusInteraction.Unfocus) {
                    addRemove.remove(interaction.focus)
                }
                (target as MutableState<Boolean>).value = !addRemove.isEmpty()
            }

            2 -> {
                val repository = target as ChatHistoryRepository
                val messages = (value as List<ChatMessageEntity>).map { entity ->
                    val feedback: String? = if (entity.role == "assistant") {
                        // Feedback is looked up only for assistant messages, and other roles get
                        // null.
                        repository.feedbackDao.getFeedback(entity.id)
                    } else {
                        null
                    }
                    val errorDetail = repository.errorDetails[entity.id] as String?
                    val role = entity.role
                    // Roles other than user and assistant all map to TOOL.
                    ChatMessage(
                        entity.id,
                        if (role == "user") MessageRole.USER
                        else if (role == "assistant") MessageRole.ASSISTANT
                        else MessageRole.TOOL,
                        entity.content,
                        entity.toolName,
                        entity.isConfirmedWrite,
                        entity.timestamp,
                        entity.imageUri,
                        feedback,
                        errorDetail
                    )
                }
                (owner as FlowCollector<Any?>).emit(messages)
            }

            4 -> {
                // The flag in owner is set before target receives the event's progress.
                val event = value as BackEventCompat
                (owner as MutableState<Boolean>).value = true
                (target as MutableFloatState).floatValue = event.progress
            }

            5 -> {
                val offset = value as Offset
                val animatable = owner as Animatable<Offset, AnimationVector2D>
                // A coroutine is launched only when both offsets are specified and their y values
                // differ. Otherwise snapTo is called directly inside this emit.
                if (animatable.value.isSpecified && offset.isSpecified
                    && animatable.value.y != offset.y
                ) {
                    // Move to the new target in a separate coroutine
                    (target as CoroutineScope).launch {
                        animatable.animateTo(offset)
                    }
                } else {
                    animatable.snapTo(offset)
                }
            }

            6 -> {
                val interaction = value as Interaction
                // owner is material-ripple's AndroidRippleIndicationInstance and target its scope. That
                // class, its RippleContainer, RippleHostView and state layer are all internal to
                // material-ripple, with no public member that adds or removes a ripple or updates the
                // state layer, so the branches below only say what the library does with each interaction.
                if (interaction is PressInteraction.Press) {
                    // The RippleContainer is created on first use and cached for later
                    // interactions.
                } else if (interaction is PressInteraction.Release || interaction is PressInteraction.Cancel) {
                    // Release and Cancel both end the current ripple view's ripple, and nothing
                    // happens when none is set.
                } else {
                    // Every other interaction goes to the state layer together with target's scope.
                }
            }

            else -> {
                val interaction = value as Interaction
                // owner is material-ripple's RippleNode and target its scope. RippleNode is internal to
                // material-ripple and keeps hasValidSize, handlePressInteraction, pendingInteractions and
                // its StateLayer private, so the branches below only say what the library does.
                if (interaction is PressInteraction) {
                    // A press is handled at once when hasValidSize is set, and queued in pendingInteractions otherwise.
                } else {
                    // The StateLayer is built once, cached and reused for every later
                    // interaction that is not a PressInteraction.
                }
            }
        }
    }


    constructor(mode: Int, owner: Any, target: Any?) {
        this.mode = mode
        this.owner = owner
        this.target = target
    }
}
