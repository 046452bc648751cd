package app.constraints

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
                val state = value as ConstraintStatus
                (owner as ConstraintStateListener).onConstraintStateChanged(target as WorkSpec, state)
            }

            // Owner keeps the open interactions. Z.d_2 adds one, Z.e_2 removes the one it wraps,
            // and target then shows whether any remain.
            1 -> {
                val interaction = value as Z.i
                val addRemove = owner as MutableList<Any?>
                if (interaction is Z.d_2) {
                    addRemove.add(interaction)
                } else if (interaction is Z.e_2) {
                    addRemove.remove(interaction.a)
                }
                (target as r0.Z_2).value = !addRemove.isEmpty()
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
                    val extra = repository.pendingTexts[entity.id] as String?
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
                        extra
                    )
                }
                (owner as FlowCollector<Any?>).emit(messages)
            }

            4 -> {
                // The flag in owner is set before target receives event.c.
                val event = value as b.b_2
                (owner as r0.Z_2).value = true
                (target as r0.f0_2).h(event.c)
            }

            5 -> {
                val offset = (value as J0.c_2).a_3
                val animatable = owner as V.d_2
                // A coroutine is launched only when both offsets pass i0 and their e values
                // differ. Otherwise e is called directly inside this emit.
                if (a.a_2.i0((animatable.d() as J0.c_2).a_3) && a.a_2.i0(offset)
                    && J0.c_2.e((animatable.d() as J0.c_2).a_3) != J0.c_2.e(offset)
                ) {
                    // Move to the new target in a separate coroutine
                    (target as CoroutineScope).launch {
                        animatable.e(J0.c_2(offset))
                    }
                } else {
                    animatable.e(J0.c_2(offset))
                }
            }

            6 -> {
                val interaction = value as Z.i
                val node = owner as n0.a_2
                if (interaction is Z.l_2) {
                    var container = node.T
                    // The container is created on first use and cached in node.T for later
                    // interactions.
                    if (container == null) {
                        container = n0.A_2.a(node.z)
                        node.T = container
                    }
                    val rippleView = container!!.a(node)
                    val size = node.W
                    val radius = node.X
                    val color = (node.x.value as K0.u_2).a
                    val alpha = (node.y.value as n0.h_2).d
                    val onInvalidate = node.Y
                    rippleView.b(interaction, node.v, size, radius, color, alpha, onInvalidate)
                    node.U.value = rippleView
                } else if (interaction is Z.m_2) {
                    // Z.m_2 and Z.k_2 both call d() on the current ripple view, and nothing
                    // happens when none is set.
                    val press = interaction.a
                    (node.U.value as n0.t_2?)?.d()
                } else if (interaction is Z.k_2) {
                    val press = interaction.a
                    (node.U.value as n0.t_2?)?.d()
                } else {
                    // Every other interaction goes to node.e together with target's scope.
                    node.e.j(interaction, target as CoroutineScope)
                }
            }

            else -> {
                val interaction = value as Z.i
                val node = owner as n0.w_2
                if (interaction is Z.n_2) {
                    // Z.n_2 goes to K0 when h0 is set, and to i0 otherwise.
                    if (node.h0) {
                        node.K0(interaction)
                    } else {
                        node.i0.b(interaction)
                    }
                } else {
                    var indication = node.e0
                    // The indication is built once, cached in e0 and reused for every later
                    // interaction that is not Z.n_2.
                    if (indication == null) {
                        indication = N0.a_2(node.a0, node.d0)
                        C.j_2.C(node)
                        node.e0 = indication
                    }
                    indication.j(interaction, target as CoroutineScope)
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
