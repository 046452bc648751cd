package app.actions

import androidx.core.content.edit
import com.altenex.app.ui.MainActivity

/** Kind 3 ends onboarding: the flag is stored and the activity starts again, now at the chat route. */
class ActivityAction(private val activity: MainActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            3 -> {
                activity.prefs.edit { putBoolean("onboarding_done", true) }
                activity.recreate()
            }
            else -> throw AssertionError(kind)
        }
    }
}
