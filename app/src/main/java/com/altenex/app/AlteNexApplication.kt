package com.altenex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.update.UpdateCheckWorker
import java.util.concurrent.TimeUnit
import app.di.AlteNexBaseApplication
import app.offline.OfflineQueueRepository
import app.reporting.CrashReportHandler
import app.reporting.RemoteLogTree
import app.worker.MapWorkerFactory
import connectivity.ConnectivityObserver
import timber.log.Timber

/**
 * The manifest's Application. Its base injects the fields below before [onCreate] goes on; it hands
 * WorkManager the app's worker factory (the manifest removes WorkManager's default initializer).
 */
class AlteNexApplication : AlteNexBaseApplication(), Configuration.Provider {
    /** The worker factory (the name is the generated code's). */
    lateinit var appLogger: MapWorkerFactory
    lateinit var dataStore: ConnectivityObserver
    lateinit var sessionStore: OfflineQueueRepository
    lateinit var prefs: EncryptedSharedPreferences
    lateinit var remoteLogTree: RemoteLogTree

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(appLogger).build()

    override fun onCreate() {
        super.onCreate()
        Timber.plant(remoteLogTree)
        installCrashReportHandler()
        createNotificationChannels()
        scheduleUpdateCheck()
    }

    /** A daily check of the backend's update manifest, on a network. */
    private fun scheduleUpdateCheck() {
        val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("update_check", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Crash reports go to the `crash_report_url` setting, by default the backend's `crash-report`. */
    private fun installCrashReportHandler() {
        val reportUrl = prefs.getString("crash_report_url", null)
            ?: prefs.getString("worker_base_url", null)?.let { it.trimEnd('/') + "/crash-report" }
            ?: return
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
    }
}
