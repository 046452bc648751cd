/*
 * Suspends while the activity's update installer commits its install session.
 */
package app.ui.nav

import com.altenex.app.ui.MainActivity

class PendingUpdateInstall(private val activity: MainActivity) {
    suspend fun run() = activity.updateInstaller.commitInstallSession()
}
