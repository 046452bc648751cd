package app.ui.nav

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import app.capture.CapturedPhoto
import app.capture.SharedText
import app.navigation.MultipartFactory
import app.view.ComposableLambda
import app.assistant.ui.StringUtils
import com.altenex.app.ui.MainActivity
import java.io.File

// mode 0 builds the nav graph, mode 1 shares a captured photo, any other mode shares scanned text
class NavActions private constructor(private val mode: Int, private val activity: MainActivity, private val navController: NavController) : (Any?) -> Unit {
    /**
     * This two-argument form always uses mode 1, the photo share.
     */
    constructor(activity: MainActivity, navController: NavController) : this(1, activity, navController)
    constructor(navController: NavController, activity: MainActivity, mode: Int) : this(mode, activity, navController)
    override fun invoke(value: Any?) {
        // A value of the wrong type for the mode throws ClassCastException.
        when (mode) {
            // Registers four routes. Enrollment and chat receive the controller, onboarding
            // receives the activity, and camera receives the scanner content.
            0 -> { val graph = (value as NavGraphBuilder); MultipartFactory.composable(graph, "enrollment", ComposableLambda(1570800056, true, ComposableContent(navController, 0))); MultipartFactory.composable(graph, "onboarding", ComposableLambda(-1208532831, true, ComposableContent(activity, 2))); MultipartFactory.composable(graph, "chat", ComposableLambda(2037062464, true, ComposableContent(navController, 1))); MultipartFactory.composable(graph, "camera", ComposableLambda(987690463, true, ScannerScreenContent(activity, navController))) }
            // The photo is shared before m() runs, while the text branch calls m() first.
            1 -> { activity.sharedContentManager.share(CapturedPhoto((value as File))); navController.m() }
            else -> { val content = (value as String); navController.m(); activity.sharedContentManager.share(SharedText(StringUtils.withPrefix("Scanned: ", content))) }
        }
    }
}
