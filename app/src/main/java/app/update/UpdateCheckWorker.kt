/*
 * Runs as a WorkManager job that downloads an app update when the backend offers a newer build.
 * doWork fetches the JSON manifest and compares its versionCode with the installed one. It skips a
 * version already saved, streams the APK into the cache, records it through updateRepository and
 * posts a notification that opens MainActivity with an install action. A manifest 5xx, a failed
 * APK download or any IOException asks WorkManager to retry.
 */
package app.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.network.NetworkConfigProvider
import com.altenex.app.R
import com.altenex.app.ui.MainActivity
import com.altenex.app.update.UpdateManifestDto
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Checks the backend's update manifest; a version newer than the installed one (and not already
 * downloaded) is downloaded, recorded as the pending update and offered in a notification whose action
 * installs it.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
    private val updateRepository: UpdateRepository,
    private val httpClient: OkHttpClient,
    private val networkConfigProvider: NetworkConfigProvider,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Not enrolled: no backend to ask.
        val config = networkConfigProvider.currentConfig() ?: return@withContext Result.success()
        // trimEnd followed by a single slash guarantees exactly one separator, so "base", "base/"
        // and "base//" all become "base/".
        val baseUrl = config.workerBaseUrl.trimEnd('/') + "/"
        try {
            // A manifest 5xx is treated as a server fault and retried. Any other non-success code,
            // such as 404, ends the run as a failure.
            val manifest = httpClient.newCall(request(baseUrl + "update-manifest", config.deviceToken)).execute().use { response ->
                if (!response.isSuccessful) return@withContext if (response.code >= 500) Result.retry() else Result.failure()
                manifestAdapter.fromJson(response.body!!.source())!!
            }
            val context = applicationContext
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            // An equal or older manifest ends the run: versionCode 42 against installed 42 returns
            // success and downloads nothing.
            if (manifest.versionCode <= installed) return@withContext Result.success()
            // If the same version is already recorded and its file still exists, there is nothing
            // to do. If the file is gone, it is downloaded again.
            if (updateRepository.pendingVersionCode() == manifest.versionCode && updateRepository.findPendingApk() != null) {
                return@withContext Result.success()
            }
            // The file name carries the version code, for example updates/update-43.apk, and
            // mkdirs creates the folder on first use.
            val apk = File(context.cacheDir, "updates/update-${manifest.versionCode}.apk").apply { parentFile?.mkdirs() }
            val apkUrl = baseUrl.toHttpUrl().resolve(manifest.apkUrl)!!.toString()
            httpClient.newCall(request(apkUrl, config.deviceToken)).execute().use { response ->
                if (!response.isSuccessful) return@withContext Result.retry()
                apk.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            // This is reached only after the copy completes, so an interrupted download is never
            // recorded as pending.
            updateRepository.savePendingUpdate(apk, manifest.versionCode)
            notifyUpdate(manifest.versionName)
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }

    private fun request(url: String, token: String) =
        Request.Builder().url(url).header("Authorization", "Bearer $token").build()

    private fun notifyUpdate(versionName: String) {
        val context = applicationContext
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated notifications share one
        // PendingIntent, which carries the install action string.
        val install = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).setAction("com.altenex.app.ACTION_INSTALL_UPDATE"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "altenex_updates")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Update available")
            .setContentText("Version $versionName is ready to install.")
            .setContentIntent(install)
            .addAction(0, "Install", install)
            .setAutoCancel(true)
            .build()
        // The fixed id replaces any earlier update notification instead of stacking a new one.
        context.getSystemService(NotificationManager::class.java)!!.notify(UPDATE_NOTIFICATION_ID, notification)
    }

    companion object {
        const val UPDATE_NOTIFICATION_ID = 3001
        private val manifestAdapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(UpdateManifestDto::class.java)
    }
}
