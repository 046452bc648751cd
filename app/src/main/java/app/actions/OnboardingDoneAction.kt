package app.actions

import androidx.core.content.edit
import com.altenex.app.ui.MainActivity

/** Kind 3 ends onboarding: the flag is stored and the chat route replaces onboarding. */
class OnboardingDoneAction(private val activity: MainActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            3 -> {
                activity.prefs.edit { putBoolean("onboarding_done", true) }
                activity.navController.navigate("chat") { popUpTo("onboarding") { inclusive = true } }
            }
            else -> throw AssertionError(kind)
        }
    }
}
