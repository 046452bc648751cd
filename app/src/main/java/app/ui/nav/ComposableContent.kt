/*
 * Supplies the composable content for three navigation destinations, picked by mode: enrollment
 * and chat take a NavController as owner, and any other mode takes MainActivity and shows
 * onboarding. Each branch casts owner to the type it needs and remembers its callback keyed on
 * that object, so recomposition reuses the same callback.
 */
package app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import app.actions.OnboardingDoneAction
import app.assistant.ui.AssistantScreen
import app.ui.text.OnboardingScreen
import app.config.EnrollScreen
import com.altenex.app.ui.MainActivity

class ComposableContent(private val owner: Any, private val mode: Int) {
    @Composable
    operator fun invoke(scope: Any?, entry: NavBackStackEntry) {
        when (mode) {
            0 -> { val navController = owner as NavController; val enrollmentCompleteAction = remember(owner) { NavRouteLambda(navController, 0) }; EnrollScreen(enrollmentCompleteAction) }
            1 -> { val navController = owner as NavController; val onOpenCamera = remember(navController) { NavRouteLambda(navController, 1) }; AssistantScreen(onOpenCamera = onOpenCamera) }
            else -> {
                val activity = owner as MainActivity
                // A missing or null preference becomes "", so trim and substringBefore always get a non-null
                // string.
                val userName = activity.prefs.getString("user_full_name", "") ?: ""
                // For a stored name "  first last " this trims to "first last" and keeps "first";
                // a name with no space is kept whole, and an empty one stays empty.
                val firstName = userName.trim().substringBefore(" ")
                val onOnboardingDone = remember(activity) { OnboardingDoneAction(activity, 3) }
                OnboardingScreen(firstName, onOnboardingDone)
            }
        }
    }
}
