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
 * The fields are untyped and their types depend on kind: 0 expects a VoiceState and two Function0
 * values, 1 a Context, an AssistantViewModel and a launcher, any other a Context, a State of the camera and a
 * Function1.
 */
class ActionLambda(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                val ordinal = (first as VoiceState).ordinal
                val function = second as Function0<*>
                // Dispatch is by VoiceState ordinal, so reordering or adding constants changes it:
                // 0, 3 and 4 call second, 1 calls third, 2 does nothing, anything higher
                // throws.
                when (ordinal) {
                    0 -> {
                        function.invoke()
                    }
                    1 -> {
                        (third as Function0<*>).invoke()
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
                if (ContextCompat.checkSelfPermission(first as Context, "android.permission.RECORD_AUDIO") == 0) {
                    AssistantViewModel.startVoiceInput(second as AssistantViewModel)
                } else {
                    (third as ActivityResultLauncher<String>).launch("android.permission.RECORD_AUDIO")
                }
            }
            else -> {
                val context = first as Context
                val photosDir = context.getCacheDir().resolve("photos")
                photosDir.mkdirs()
                // A random UUID name keeps each capture from overwriting an earlier one in the
                // shared photos folder.
                val photoFile = File(photosDir, UUID.randomUUID().toString() + ".jpg")
                val uploader = (second as State<*>).value as ScannerCamera?
                if (uploader != null) {
                    // A failed capture hands nothing on: the screen stays open.
                    uploader.takePicture(photoFile, { (third as Function1<File, *>).invoke(photoFile) }, { })
                }
            }
        }
    }
}
