/*
 * Hosts the app's Compose UI and routes incoming intents. It picks the first screen from two flags
 * in encrypted preferences, themes the UI from settings, and exposes the navigation controller
 * once composed. Send intents go to the injected content channel as image, PDF or text items.
 * Package installer callbacks either launch the installer's confirmation screen or clear the
 * pending update record. Each start also starts the listener foreground service and, on Android
 * 13+, asks for notification permission.
 */
package com.altenex.app.ui

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

import androidx.core.content.ContextCompat

import androidx.lifecycle.lifecycleScope

import com.altenex.app.service.AlteNexListenerService

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import app.logging.AppLogger

import androidx.security.crypto.EncryptedSharedPreferences

import app.settings.SettingsViewModel

import app.capture.ContentChannel

import app.update.UpdateInstaller

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.theme.ThemeColors
import app.theme.ThemeMode
import app.ui.nav.NavActions
import app.ui.nav.PendingUpdateInstall
import app.ui.nav.RequestedUpdateInstall

/**
 * Hilt fills the injected fields during super.onCreate, so they must not be read before that call.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var prefs: EncryptedSharedPreferences
    @Inject lateinit var contentChannel: ContentChannel
    @Inject lateinit var updateInstaller: UpdateInstaller

    /**
     * Scoped to this activity and kept across configuration changes, so theme state survives
     * rotation.
     */
    private val settingsViewModel: SettingsViewModel by viewModels()

    /**
     * Registered in onCreate so it is ready before onStart launches it; the empty callback means a
     * denial is simply ignored.
     */
    private lateinit var notificationPermLauncher: ActivityResultLauncher<String>

    /** The app's navigation, once [AppNavigation] has run. */
    lateinit var navController: NavHostController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationPermLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { }
        enableEdgeToEdge()

        // Background pending-update install
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on every creation, including recreation after rotation, unlike the intent
            // handling guarded below.
            PendingUpdateInstall(this@MainActivity).run()
        }

        val isEnrolled = prefs.getBoolean("is_enrolled", false)
        val onboardingDone = prefs.getBoolean("onboarding_done", false)
        // Missing keys read as false, so a fresh install opens enrollment. An enrolled user
        // without onboarding_done gets onboarding, and only both flags true gives chat.
        val startDest = when {
            !isEnrolled -> "enrollment"
            !onboardingDone -> "onboarding"
            else -> "chat"
        }

        setContent {
            AlteNexTheme {
                AppNavigation(startDestination = startDest)
            }
        }

        // Covers shares that cold-start the activity; onNewIntent covers ones delivered while it
        // exists.
        // A recreated activity (rotation) has handled its intent already.
        if (savedInstanceState == null) {
            handleSend(intent)

            // Handle a package installer status delivered with the intent
            handleInstallStatus(intent)
        }
    }

    /** The app's theme, from the colour mode and font chosen in settings. */
    @Composable
    private fun AlteNexTheme(content: @Composable () -> Unit) {
        // Collected as state, so a settings change recomposes the theme in place.
        val themeMode by settingsViewModel.themeMode.collectAsState()
        val appFont by settingsViewModel.appFont.collectAsState()
        ThemeColors.DynamicMaterialTheme(
            darkTheme = isSystemInDarkTheme(),
            highContrast = themeMode == ThemeMode.HIGH_CONTRAST,
            appFont = appFont,
            content = content,
        )
    }

    /** The routes enrollment, onboarding, chat and camera (NavActions' graph), opened at [startDestination]. */
    @Composable
    private fun AppNavigation(startDestination: String) {
        // Reassigns the field on each composition with the remembered controller; reading the
        // field before the first composition throws because it is lateinit.
        val navController = rememberNavController().also { navController = it }
        NavHost(navController, startDestination) { NavActions(navController, this@MainActivity, 0)(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        handleSend(intent)
        handleInstallStatus(intent)

        // This action is acted on only here, so it starts an install only when delivered to an
        // existing activity.
        if (intent.action == "com.altenex.app.ACTION_INSTALL_UPDATE") {
            lifecycleScope.launch(Dispatchers.IO) {
                RequestedUpdateInstall(this@MainActivity).run()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Start the listener foreground service
        ContextCompat.startForegroundService(this, Intent(this, AlteNexListenerService::class.java))

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Checked on each start, so a user who denied permission is asked again on the next
            // start.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun handleInstallStatus(intent: Intent) {
        // Int.MIN_VALUE as the default makes an intent without a status match no branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            Int.MIN_VALUE,
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Retrieve the confirmation intent from the installer and show it.
                val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirmIntent?.apply {
                    // Assigning flags replaces any flags the installer set, and clearing the
                    // selector makes resolution use the intent itself.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    selector = null
                }?.takeIf { targetsExternalActivity(it) }?.let { startActivity(it) }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                AppLogger.d("UpdateInstaller: install succeeded \u2014 clearing pending record")
                // A successful install clears the stored pending update through the installer's
                // repository.
                updateInstaller.updateRepository.clearPendingUpdate()
            }
            // Other statuses are not handled here.
        }
    }

    private fun targetsExternalActivity(target: Intent): Boolean {
        // Returns true when nothing resolves, false when the activity belongs to this app.
        // Otherwise it pins the component to the resolved activity so the launch cannot be
        // redirected.
        val info = packageManager.resolveActivity(target, 0)?.activityInfo ?: return true
        if (info.packageName == packageName) return false
        target.component = ComponentName(info.packageName, info.name)
        return true
    }

    private fun handleSend(intent: Intent) {
        // Only single-item ACTION_SEND is handled, and any intent without a type is dropped.
        if (intent.action != Intent.ACTION_SEND) return
        val type = intent.type ?: return
        // Checked in order: "image/png" becomes an image from EXTRA_STREAM, exactly
        // "application/pdf" becomes a PDF, and "text/plain" becomes text from EXTRA_TEXT. Other
        // types, or a missing extra, send nothing.
        when {
            type.startsWith("image/") -> {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
                contentChannel.send(ContentChannel.ShareItem.SharedImage(uri))
            }
            type == "application/pdf" -> {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
                contentChannel.send(ContentChannel.ShareItem.SharedPdf(uri))
            }
            type.startsWith("text/") -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
                contentChannel.send(ContentChannel.ShareItem.SharedText(text))
            }
        }
    }
}
