package app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.logging.AppLogger
import com.altenex.app.ui.MainActivity
import java.io.FileInputStream
import java.io.IOException

/**
 * Commits the install session for a pending APK update.
 *
 * The system confirmation dialog is shown once the APK bytes have been
 * written into the session and the session is committed.
 */
class UpdateInstaller(
    private val context: Context,
    val updateRepository: UpdateRepository
) {
    /**
     * Streams the APK bytes to the system PackageInstaller and commits the session.
     *
     * Streaming the file is blocking I/O, so this should not run on the UI thread.
     * An I/O error clears the pending record; any other failure keeps it so the
     * install can be retried on the next launch.
     */
    fun commitInstallSession() {
        // Nothing to install if no APK is recorded or the file is gone. In the second case
        // findPendingApk has already cleared the record.
        val apkFile = updateRepository.findPendingApk() ?: return

        AppLogger.debug("UpdateInstaller: committing install session for %s", apkFile.absolutePath)

        val packageInstaller = context.packageManager.packageInstaller

        // A full install replaces the whole app. The package name ties the session to this app
        // only.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }

        // Stays -1 if createSession throws, so the error logs then show session -1.
        var sessionId = -1
        try {
            sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)

            // The declared length tells the installer how many bytes to expect. fsync flushes them
            // to disk before the session is committed.
            FileInputStream(apkFile).use { input ->
                session.openWrite("package", 0, apkFile.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Using sessionId as the request code keeps each session's PendingIntent distinct.
            // FLAG_MUTABLE lets the system add install status extras when it launches
            // MainActivity.
            val intentSender = PendingIntent.getActivity(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            ).intentSender

            // After commit the system shows the install confirmation. Its outcome arrives through
            // the intent above.
            session.commit(intentSender)
            session.close()
            AppLogger.debug("UpdateInstaller: session %d committed", sessionId)
        } catch (e: IOException) {
            AppLogger.error(
                e, "UpdateInstaller: I/O error streaming APK for session %d — clearing pending record", sessionId
            )
            updateRepository.clearPendingUpdate()
            if (sessionId != -1) packageInstaller.abandonSession(sessionId)
        } catch (e: Exception) {
            AppLogger.error(e, "UpdateInstaller: failed to commit install session %d — will retry on next launch", sessionId)
            if (sessionId != -1) packageInstaller.abandonSession(sessionId)
        }
    }
}
