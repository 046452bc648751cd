/*
 * A callable that navigation code invokes with one argument; the mode chosen through the
 * constructor decides what it does with that argument. Graph building registers four routes, and
 * their content objects are created once for each build. The other two modes take a scanner
 * result, post it to the activity's content channel and pop the scanner off the back stack.
 */
package app.ui.nav

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import app.capture.ContentChannel.ShareItem.CapturedPhoto
import app.capture.ContentChannel.ShareItem.SharedText
import androidx.navigation.compose.composable
import com.altenex.app.ui.MainActivity
import java.io.File

// mode 0 builds the nav graph, mode 1 shares a captured photo, any other mode shares scanned text
class NavActions private constructor(private val mode: Int, private val activity: MainActivity, private val navController: NavController) : (Any?) -> Unit {
    constructor(activity: MainActivity, navController: NavController) : this(1, activity, navController)
    constructor(navController: NavController, activity: MainActivity, mode: Int) : this(mode, activity, navController)
    /**
     * The argument is cast according to mode, to a NavGraphBuilder, a File or a String, and an
     * argument of any other type throws ClassCastException.
     */
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> { val graph = (value as NavGraphBuilder); val enrollment = ComposableContent(navController, 0); val onboarding = ComposableContent(activity, 2); val chat = ComposableContent(navController, 1); val camera = ScannerScreenContent(activity, navController); graph.composable("enrollment") { enrollment(this, it) }; graph.composable("onboarding") { onboarding(this, it) }; graph.composable("chat") { chat(this, it) }; graph.composable("camera") { camera(this, it) } }
            // The photo is shared before popBackStack() runs, while the text branch pops first.
            1 -> { activity.contentChannel.send(CapturedPhoto((value as File))); navController.popBackStack() }
            else -> { val content = (value as String); navController.popBackStack(); activity.contentChannel.send(SharedText("Scanned: " + content)) }
        }
    }
}
