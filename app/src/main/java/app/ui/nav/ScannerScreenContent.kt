/*
 * Builds the scanner destination: it remembers a photo sharer, a text sharer and a back action,
 * then passes all three to ScannerScreen.
 */
package app.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import app.ui.scanner.ScannerScreen
import com.altenex.app.ui.MainActivity

class ScannerScreenContent(private val activity: MainActivity, private val navController: NavController) {
    @Composable
    operator fun invoke(scope: Any?, entry: NavBackStackEntry) {
        // The keys mean each callback is rebuilt only when the activity or controller instance
        // changes.
        val onPhoto = remember(activity, navController) { NavActions(activity, navController) }
        val onText = remember(navController, activity) { NavActions(navController, activity, 2) }
        val onBack = remember(navController) { NavRouteLambda(navController, 2) }
        ScannerScreen(onPhoto, onText, onBack)
    }
}
