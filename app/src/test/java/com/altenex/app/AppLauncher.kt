package com.altenex.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.StandInBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * "Start the program" (README): not part of the suite (its name matches no Surefire pattern).
 * Run with  mvn -q test -Dtest=AppLauncher
 * Starts the stand-in backend on localhost, launches the manifest's launcher activity through the real
 * Application on a phone-sized screen, prints the screen's texts and writes app/target/launch/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        StandInBackend().use { backend ->
            val context = ApplicationProvider.getApplicationContext<Context>()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: error("no MAIN/LAUNCHER activity in the merged manifest")
            println("Stand-in backend: ${backend.url} (API key api-key, secret api-secret)")
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                compose.waitForIdle()
                println("Launched ${intent.component?.className} in ${context.javaClass.name}")
                println(compose.onRoot().printToString())
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val out = File("target/launch/screen.png").absoluteFile
                    out.parentFile.mkdirs()
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Screenshot: $out (${bitmap.width}x${bitmap.height})")
                }
            }
        }
    }
}
