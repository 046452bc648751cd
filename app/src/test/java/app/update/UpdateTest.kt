/*
 * Checks the app's update flow end to end: UpdateCheckWorker runs against StandInBackend,
 * MainActivity starts the install, and PackageInstaller status intents come back to MainActivity.
 * Each test builds the worker through the app's own worker factory, so the worker gets its
 * dependencies from the real AppComponent graph. The repository's pending-APK record is the state
 * that joins the parts. The check writes it after a download, the install reads it, and a success
 * status clears it. Tests control the order by feeding intents to MainActivity by hand.
 */
package app.update

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.di.AppComponent
import backend.StandInBackend
import com.altenex.app.AlteNexApplication
import com.altenex.app.waitFor
import com.altenex.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Updates: the check worker against the stand-in backend, the install through MainActivity and the installer. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    /**
     * A fresh backend per test instance; stop() closes it after each test.
     */
    private val backend = StandInBackend()
    private val app = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    /**
     * The application's generated component, cast to AppComponent, gives the same providers the
     * app itself injects from.
     */
    private val component = app.generatedComponent() as AppComponent
    private val repository = component.updateRepositoryProvider.get()

    /**
     * JUnit 4 makes a new instance for each test, so this cancel runs before every test, not only
     * once.
     */
    init {
        // The app's own daily check would run alongside the test's.
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    @After
    fun stop() = backend.close()


    /**
     * Runs one UpdateCheckWorker synchronously: startWork() returns a future, and get() blocks
     * until the worker's Result is ready.
     */
    private fun check(): ListenableWorker.Result =
        TestListenableWorkerBuilder.from(app, UpdateCheckWorker::class.java as Class<out ListenableWorker>)
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).build().startWork().get()

    @Test
    fun newerVersionIsDownloadedOnceRecordedAndOffered() {
        // The backend answers only tokens listed in deviceTokens, so the token is registered
        // before the app uses it.
        val token = "device-token".also { backend.deviceTokens += it }
        // commit() writes synchronously, so the worker that runs next already reads these
        // enrollment values.
        component.prefsProvider.get().edit().putString("worker_base_url", backend.url)
            .putString("device_token", token).putString("ntfy_topic", "t").commit()
        // With no update published, the check still succeeds and records nothing.
        assertEquals(ListenableWorker.Result.success(), check())
        assertNull(repository.findPendingApk())

        backend.update = StandInBackend.Update(2, "1.1", "apk bytes".toByteArray())
        // Two checks against version 2: the first downloads, the second must find the record and
        // fetch nothing.
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals(ListenableWorker.Result.success(), check())
        assertArrayEquals("apk bytes".toByteArray(), repository.findPendingApk()!!.readBytes())
        assertEquals(2, repository.pendingVersionCode())
        // Exactly one APK download across both checks proves the second check reused the recorded
        // file.
        assertEquals(1, backend.requests.count { it == "GET /update.apk" })
        // single() fails on zero or several notifications, so exactly one offer was posted across
        // the three checks.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("com.altenex.app.ACTION_INSTALL_UPDATE", shadowOf(notification.contentIntent).savedIntent.action)
    }

    @Test
    fun installCommitsASessionWhoseSuccessClearsTheRecord() {
        // Any bytes serve here; the test asserts only on the record and the intents, not on the
        // package's content.
        val apk = java.io.File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        repository.savePendingUpdate(apk, 2)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The same action the update notification carries, delivered as a new intent to the
        // running activity.
        activity.newIntent(Intent(app, MainActivity::class.java).setAction("com.altenex.app.ACTION_INSTALL_UPDATE"))
        // Robolectric's commit reports success through the activity's PendingIntent (without the status).
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // The session's status target is MainActivity itself, which is why the next step hands it
        // the status by hand.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Delivers the STATUS_SUCCESS that Robolectric leaves out; handling it must delete the
        // pending record.
        activity.newIntent(Intent(app, MainActivity::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertNull(repository.findPendingApk())
    }

    @Test
    fun userConfirmationIsStartedButNeverIntoTheAppItself() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Builds a PENDING_USER_ACTION status whose EXTRA_INTENT is the confirmation the activity
        // may start.
        fun status(confirm: Intent) = Intent(app, MainActivity::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm)
        // Drops activities started during setup, so nextStartedActivity only sees what the status
        // intents cause.
        shadowOf(app).clearNextStartedActivities()
        activity.newIntent(status(Intent(app, MainActivity::class.java)))
        // A confirmation intent aimed back at MainActivity is not started.
        assertNull(shadowOf(app).nextStartedActivity)
        activity.newIntent(status(Intent("android.content.pm.action.CONFIRM_INSTALL")))
        // A confirmation with the system's install-confirm action is started as given.
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }
}
