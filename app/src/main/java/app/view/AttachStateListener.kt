package app.view

import android.view.View
import androidx.compose.ui.platform.AbstractComposeView
import androidx.customview.poolingcontainer.R

/**
 * One listener serves several targets. Kind picks the branch, and target must be the matching type
 * or the cast throws.
 */
class AttachStateListener(
    private val target: Any,
    private val kind: Int,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        when (kind) {
            0 -> {
                // Compose's accessibility delegate (internal to ui) is itself the attach listener that
                // registers its accessibility and touch-exploration listeners.
                val host = target as View.OnAttachStateChangeListener
                host.onViewAttachedToWindow(view)
            }
        }
    }
    override fun onViewDetachedFromWindow(view: View) {
        when (kind) {
            0 -> {
                val host = target as View.OnAttachStateChangeListener
                // Drop any queued update before unregistering, so it cannot run after detach.
                host.onViewDetachedFromWindow(view)
            }
            1 -> {
                val host = target as AbstractComposeView
                // Dispose unless some ancestor view carries the tag set to true
                if (!generateSequence(host.parent) { it.parent }
                        .any { it is View && ((it.getTag(R.id.is_pooling_container_tag) as? Boolean) ?: false) }
                ) {
                    // Null marks the host as holding no composition. The layout request lets it
                    // remeasure.
                    host.disposeComposition()
                }
            }
        }
    }
}
