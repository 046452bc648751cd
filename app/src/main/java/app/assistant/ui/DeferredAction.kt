/*
 * Wraps one of several small UI callbacks as a () -> Any?, chosen by kind, with target and block
 * carrying its untyped inputs. The kinds cover passing a string to a callback, submitting a
 * non-blank draft and clearing it, and copying an error detail to the clipboard. Others unregister
 * a network callback or clear focus before an enroll connect. Any other kind computes a markdown
 * image placeholder size and returns a PlaceholderConfig; all earlier branches return Unit.
 */
package app.assistant.ui

import androidx.compose.ui.geometry.Size
import app.logging.AppLogger
import connectivity.ConnectivityCallback
import connectivity.ConnectivityObserver

/**
 * target and block are cast according to kind, so a mismatched pairing throws
 * ClassCastException.
 */
class DeferredAction(private val kind: Int, private val target: Any?, private val block: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            (target as (String) -> Unit).invoke(block as String)
            Unit
        }
        1 -> {
            val input = block as androidx.compose.runtime.State<*>
            // Blank input is ignored. The draft is cleared only after the message has been handed
            // to submitMessage.
            if (!(input.value as String).isBlank()) {
                val value = input.value as String
                val viewModel = target as AssistantViewModel
                viewModel.submitMessage(value)
                viewModel.saveDraft("")
            }
            Unit
        }
        2 -> {
            // The message must carry an error detail; without one, !! throws NullPointerException.
            val errorDetail = (block as ChatMessage).errorDetail!!
            (target as androidx.compose.ui.platform.ClipboardManager).setText(androidx.compose.ui.text.AnnotatedString(errorDetail))
            Unit
        }
        3 -> {
            (target as ConnectivityObserver).connectivityManager.unregisterNetworkCallback(block as ConnectivityCallback)
            AppLogger.log("ConnectivityObserver: network callback unregistered")
            Unit
        }
        4 -> {
            (target as androidx.compose.ui.focus.FocusManager).clearFocus()
            (block as app.enroll.EnrollViewModel).connect()
            Unit
        }
        else -> {
            val sizes = block as com.mikepenz.markdown.model.MarkdownImageState
            val density = sizes.density
            val containerSize = sizes.containerSize.packedValue
            val imageSize = sizes.intrinsicImageSize.packedValue
            // Comparing packed values tests for Size.Unspecified without unpacking either size.
            val unspecified = Size.Unspecified.packedValue
            // Falls back to 180x180 without a container size; otherwise fits the image to the container width.
            val size = if (containerSize == unspecified)
                Size(180.0f, 180.0f)
            else if (imageSize == unspecified)
                Size(density.run { Size(containerSize).width.toSp().value }, 180.0f)
            else
                Size(density.run { minOf(Size(imageSize).width, Size(containerSize).width).toSp().value },
                        density.run { (if (Size(imageSize).width < Size(containerSize).width) Size(imageSize).height else Size(imageSize).height * Size(containerSize).width / Size(imageSize).width).toSp().value })
            com.mikepenz.markdown.model.PlaceholderConfig(size)
        }
    }
}
