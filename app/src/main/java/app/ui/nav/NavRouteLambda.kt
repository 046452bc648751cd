package app.ui.nav

import androidx.navigation.NavController
import androidx.navigation.navOptions

class NavRouteLambda(private val navController: NavController, private val mode: Int) : () -> Unit {
    override fun invoke() {
        // Mode 0 goes to onboarding with built options, mode 1 goes to camera, and any other value
        // calls navController.popBackStack().
        when (mode) {
            0 -> navController.navigate("onboarding", navOptions { popUpTo("enrollment") { inclusive = true } })
            1 -> navController.navigate("camera")
            else -> navController.popBackStack()
        }
    }
}
