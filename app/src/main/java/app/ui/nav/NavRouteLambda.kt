package app.ui.nav

import androidx.navigation.NavController
import app.lambdas.BuilderLambda
import app.ui.text.buildGraph

class NavRouteLambda(private val navController: NavController, private val mode: Int) : () -> Unit {
    override fun invoke() {
        // Mode 0 goes to onboarding with built options, mode 1 goes to camera, and any other value
        // calls navController.m().
        when (mode) {
            0 -> navController.navigate("onboarding", buildGraph(BuilderLambda(5)))
            1 -> navController.navigate("camera")
            else -> navController.m()
        }
    }
}
