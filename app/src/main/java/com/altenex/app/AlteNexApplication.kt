package com.altenex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.update.UpdateCheckWorker
import app.di.AlteNexBaseApplication
import app.di.AppComponent
import app.offline.OfflineQueueRepository
import app.reporting.CrashReportHandler
import app.reporting.RemoteLogTree
import androidx.hilt.work.HiltWorkerFactory
import com.altenex.app.worker.ConfigCheckWorker
import com.altenex.app.worker.DataGapWorker
import com.altenex.app.worker.WeeklySummaryWorker
import connectivity.ConnectivityObserver
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The manifest's Application. Its base injects the fields below before [onCreate] goes on; it hands
 * WorkManager the app's worker factory (the manifest removes WorkManager's default initializer).
 */
class AlteNexApplication : AlteNexBaseApplication(), Configuration.Provider {
    lateinit var workerFactory: HiltWorkerFactory
    lateinit var connectivityObserver: ConnectivityObserver
    lateinit var offlineQueueRepository: OfflineQueueRepository
    lateinit var prefs: EncryptedSharedPreferences
    lateinit var remoteLogTree: RemoteLogTree

    private var crashReportHandlerInstalled = false

    /** Enrollment stores the backend's URL while the app runs: the crash handler is installed then. */
    private val reportUrlListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "worker_base_url" || key == "crash_report_url") installCrashReportHandler()
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        Timber.plant(remoteLogTree)
        installCrashReportHandler()
        prefs.registerOnSharedPreferenceChangeListener(reportUrlListener)
        createNotificationChannels()
        // Queued writes are replayed on every offline-to-online change.
        (generatedComponent() as AppComponent).scopeProvider.get().launch { connectivityObserver.observe { offlineQueueRepository.scheduleDrain() } }
        schedulePeriodicWork()
    }

    /** The scans and the update check (once a network is there) and the weekly summary, each unique and kept across starts (KEEP). */
    private fun schedulePeriodicWork() {
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val workManager = WorkManager.getInstance(this)
        workManager.enqueueUniquePeriodicWork(
            "data_gap_scan", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(DataGapWorker::class.java, 1, TimeUnit.DAYS).setConstraints(network).build(),
        )
        workManager.enqueueUniquePeriodicWork(
            "config_check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ConfigCheckWorker::class.java, 1, TimeUnit.DAYS).setConstraints(network).build(),
        )
        workManager.enqueueUniquePeriodicWork(
            "weekly_summary", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(WeeklySummaryWorker::class.java, 7, TimeUnit.DAYS).build(),
        )
        workManager.enqueueUniquePeriodicWork(
            "update_check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 1, TimeUnit.DAYS).setConstraints(network).build(),
        )
    }

    /** Crash reports go to the `crash_report_url` setting, by default the backend's `crash-report`. */
    @Synchronized
    private fun installCrashReportHandler() {
        if (crashReportHandlerInstalled) return
        val reportUrl = prefs.getString("crash_report_url", null)
            ?: prefs.getString("worker_base_url", null)?.let { it.trimEnd('/') + "/crash-report" }
            ?: return
        crashReportHandlerInstalled = true
        Thread.setDefaultUncaughtExceptionHandler(
            CrashReportHandler(this, reportUrl, Thread.getDefaultUncaughtExceptionHandler())
        )
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel("altenex_reminders", "Reminders", NotificationManager.IMPORTANCE_HIGH)
        )
        manager.createNotificationChannel(
            NotificationChannel("altenex_updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        manager.createNotificationChannel(
            NotificationChannel(WeeklySummaryWorker.CHANNEL_ID, "Weekly summary", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
