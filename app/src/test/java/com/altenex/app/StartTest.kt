/*
 * Launches MainActivity on the real Application and its DI component, then checks which first
 * screen the stored preference flags select. With nothing stored it is enrollment, with
 * is_enrolled set it is onboarding, and with onboarding_done also set it is the chat. Preferences
 * come from the component's prefsProvider and are written with commit(), which stores them
 * synchronously before the launch. The last test takes the worker factory from the Application's
 * WorkManager configuration and builds each listed worker class through it.
 */
package com.altenex.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.WorkManager
import app.di.AppComponent
import com.altenex.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: the real Application and graph open MainActivity at the route the stored flags imply. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<AlteNexApplication>()
    /**
     * Goes through the component's provider, so values written here land in the same
     * SharedPreferences the graph hands out.
     */
    private val prefs get() = (app.generatedComponent() as AppComponent).prefsProvider.get()

    @Test
    fun newInstallStartsAtEnrollment() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // No flags are written, so this checks the route for a fresh install.
            compose.onNodeWithText("Connect this device").assertIsDisplayed()
        }
    }

    @Test
    fun enrolledDeviceStartsAtOnboarding() {
        prefs.edit().putBoolean("is_enrolled", true).putString("user_full_name", "Ada Lovelace").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The greeting is expected to show only the first word of the stored full name.
            compose.onNodeWithText("Welcome, Ada!").assertIsDisplayed()
        }
    }

    @Test
    fun enrolledAndOnboardedDeviceStartsAtTheChat() {
        // The app's scheduled scans would otherwise run beside the test, against its stand-ins.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        prefs.edit().putBoolean("is_enrolled", true).putBoolean("onboarding_done", true)
            .putString("worker_base_url", "http://localhost:1/").putString("device_token", "t")
            .putString("ntfy_topic", "topic").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("How can I help?").assertIsDisplayed()
        }
    }

    @Test
    fun workManagerFactoryCreatesEachWorkerByName() {
        prefs.edit().putString("worker_base_url", "http://localhost:1/").putString("device_token", "t")
            .putString("ntfy_topic", "topic").commit()
        val factory = app.workManagerConfiguration.workerFactory
        val workers = listOf(
            "com.altenex.app.worker.ConfigCheckWorker", "com.altenex.app.worker.DataGapWorker",
            "com.altenex.app.worker.KeywordSyncWorker", "com.altenex.app.worker.OfflineQueueDrainWorker",
            "app.update.UpdateCheckWorker", "com.altenex.app.worker.WeeklySummaryWorker",
        )
        for (name in workers) {
            // Class.forName yields Class<*>; the unchecked cast gives the builder the
            // ListenableWorker type it needs.
            @Suppress("UNCHECKED_CAST")
            val worker = TestListenableWorkerBuilder.from(app as Context, Class.forName(name) as Class<ListenableWorker>)
                .setWorkerFactory(factory).build()
            // Compares the exact runtime class name, so a worker of another class built for that
            // name fails the test.
            assertEquals(name, worker.javaClass.name)
        }
    }
}
