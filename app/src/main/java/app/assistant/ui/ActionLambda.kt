package app.assistant.ui

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import app.speech.VoiceState
import app.ui.scanner.ScannerCamera
import java.io.File
import java.util.UUID
import kotlin.NoWhenBranchMatchedException
import kotlin.io.resolve
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.Unit

/**
 * The fields are untyped and their types depend on arity: 0 expects a VoiceState and two Function0
 * values, 1 a Context, an AssistantViewModel and a launcher, any other a Context, a State of the camera and a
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
                // 0 is PackageManager.PERMISSION_GRANTED; otherwise the permission name goes to
                // the launcher instead of starting voice input.
                if (ContextCompat.checkSelfPermission(context as Context, "android.permission.RECORD_AUDIO") == 0) {
                    AssistantViewModel.startVoiceInput(viewModel as AssistantViewModel)
                } else {
                    (snackbarHostState as ActivityResultLauncher<String>).launch("android.permission.RECORD_AUDIO")
                }
            }
            else -> {
                val context = context as Context
                val photosDir = context.getCacheDir().resolve("photos")
                photosDir.mkdirs()
                // A random UUID name keeps each capture from overwriting an earlier one in the
                // shared photos folder.
                val photoFile = File(photosDir, UUID.randomUUID().toString() + ".jpg")
                val uploader = (viewModel as State<*>).value as ScannerCamera?
                if (uploader != null) {
                    // A failed capture hands nothing on: the screen stays open.
                    uploader.takePicture(photoFile, { (snackbarHostState as Function1<File, *>).invoke(photoFile) }, { })
                }
            }
        }
    }
}
