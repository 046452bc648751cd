package app.update

import android.content.Context
import app.logging.AppLogger
import androidx.security.crypto.EncryptedSharedPreferences
import java.io.File

/**
 * Manages the pending-update state for APK updates.
 *
 * The path of the downloaded APK and its version code are kept in preferences.
 */
class UpdateRepository(
    private val context: Context,
    private val prefs: EncryptedSharedPreferences
) {

    /**
     * Returns the pending APK [File] if one has been downloaded and the file
     * still exists on disk. If the record is stale, clears it and returns null.
     */
    fun findPendingApk(): File? {
        // An absent key means no update is pending.
        val path = prefs.getString("update_pending_apk_path", null) ?: return null
        val file = File(path)
        // A stale record is dropped here so later launches do not keep retrying a missing file.
        if (!file.exists()) {
            AppLogger.warn("UpdateRepository: recorded APK is missing from disk — clearing state")
            clearPendingUpdate()
            return null
        }
        return file
    }

    /** The version code of the recorded update, or null when none is pending. */
    fun pendingVersionCode(): Int? =
        prefs.getInt("update_pending_version_code", -1).takeIf { it >= 0 && prefs.contains("update_pending_apk_path") }

    /** Records a downloaded APK as the pending update. */
    fun savePendingUpdate(apk: File, versionCode: Int) {
        prefs.edit()
            .putString("update_pending_apk_path", apk.absolutePath)
            .putInt("update_pending_version_code", versionCode)
            .apply()
    }

    /** Clears all pending-update state from the preferences. */
    fun clearPendingUpdate() {
        prefs.edit().apply {
            // Path and version code are removed in the same edit, so neither is left behind
            // without the other.
            remove("update_pending_apk_path")
            remove("update_pending_version_code")
            apply()
        }
        AppLogger.info("UpdateRepository: pending APK cleared")
    }
}
