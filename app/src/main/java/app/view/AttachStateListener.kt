package app.view

import android.view.View
import app.popup.LayoutObserverHolder
import app.popup.WindowLayoutHolder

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
                val host = target as AccessibilityHost
                host.manager.addAccessibilityStateChangeListener(host.accessibilityListener)
                host.manager.addTouchExplorationStateChangeListener(host.touchListener)
            }
        }
    }
    override fun onViewDetachedFromWindow(view: View) {
        when (kind) {
            0 -> {
                val host = target as AccessibilityHost
                // Drop any queued update before unregistering, so it cannot run after detach.
                host.handler.removeCallbacks(host.pendingUpdate)
                host.manager.removeAccessibilityStateChangeListener(host.accessibilityListener)
                host.manager.removeTouchExplorationStateChangeListener(host.touchListener)
            }
            1 -> {
                val host = target as ComposeHostView
                // Dispose unless some ancestor view carries the tag set to true
                if (!generateSequence(host.parent) { it.parent }
                        .any { it is View && ((it.getTag(R.id.compose_view_saveable_id_tag) as? Boolean) ?: false) }
                ) {
                    // Null marks the host as holding no composition. The layout request lets it
                    // remeasure.
                    host.job?.dispose()
                    host.job = null
                    host.requestLayout()
                }
            }
            2 -> {
                val holder = target as LayoutObserverHolder
                holder.observer?.let {
                    // A dead observer can no longer remove listeners, so fall back to the view's
                    // current one.
                    if (!it.isAlive) holder.observer = view.viewTreeObserver
                    holder.observer?.removeGlobalOnLayoutListener(holder.listener)
                }
                // Unregisters itself, so the cleanup runs once rather than on every later detach.
                view.removeOnAttachStateChangeListener(this)
            }
            else -> {
                val holder = target as WindowLayoutHolder
                holder.observer?.let {
                    if (!it.isAlive) holder.observer = view.viewTreeObserver
                    holder.observer?.removeGlobalOnLayoutListener(holder.listener)
                }
                view.removeOnAttachStateChangeListener(this)
            }
        }
    }
}
