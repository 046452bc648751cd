package app.assistant.ui

import android.content.Context
import app.speech.VoiceState
import java.io.File
import java.util.UUID
import kotlin.NoWhenBranchMatchedException
import kotlin.io.resolve
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.Unit

/**
 * The fields are untyped and their types depend on arity: 0 expects a VoiceState and two Function0
 * values, 1 a Context, an AssistantViewModel and a c.f_2, any other a Context, an r0.Z_2 and a
 * Function1.
 */
class ActionLambda(
    @JvmField val context: Any?,
    @JvmField val state: Any?,
    @JvmField val snackbarHostState: Any?,
    @JvmField val arity: Int
) : Function0<Unit> {
    override fun invoke() {
        val snackbarHostState = snackbarHostState
        val viewModel = state
        val context = context
        when (arity) {
            0 -> {
                val ordinal = (context as VoiceState).ordinal
                val function = viewModel as Function0<*>
                // Dispatch is by VoiceState ordinal, so reordering or adding constants changes it:
                // 0, 3 and 4 call state, 1 calls the third field, 2 does nothing, anything higher
                // throws.
                when (ordinal) {
                    0 -> {
                        function.invoke()
                    }
                    1 -> {
                        (snackbarHostState as Function0<*>).invoke()
                    }
                    2 -> {
                    }
                    3, 4 -> {
                        function.invoke()
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            1 -> {
                AssistantScreenKt.entryList
                // 0 is PackageManager.PERMISSION_GRANTED; otherwise the permission name goes to
                // c.f_2.E instead of starting voice input.
                if (a.b_2.n(context as Context, "android.permission.RECORD_AUDIO") == 0) {
                    AssistantViewModel.startVoiceInput(viewModel as AssistantViewModel)
                } else {
                    (snackbarHostState as c.f_2).E("android.permission.RECORD_AUDIO")
                }
            }
            else -> {
                val context = context as Context
                val photosDir = context.getCacheDir().resolve("photos")
                photosDir.mkdirs()
                // A random UUID name keeps each capture from overwriting an earlier one in the
                // shared photos folder.
                val photoFile = File(photosDir, UUID.randomUUID().toString() + ".jpg")
                val destination = s5.x_2(photoFile)
                val uploader = (viewModel as r0.Z_2).getValue() as y.M_2?
                if (uploader != null) {
                    uploader.F(destination, E1.d_2.a(context), b1.Z_2(16, snackbarHostState as Function1<*, *>, photoFile))
                }
            }
        }
    }
}
