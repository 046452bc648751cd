package app.ui.nav

import com.altenex.app.ui.MainActivity

/**
 * Makes the same call as PendingUpdateInstall and commits the activity's install session.
 */
class RequestedUpdateInstall(private val activity: MainActivity) {
    suspend fun run() = activity.updateInstaller.commitInstallSession()
}
