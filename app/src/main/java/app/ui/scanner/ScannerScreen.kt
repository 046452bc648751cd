package app.ui.scanner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.assistant.ui.ActionLambda
import java.io.File

/**
 * The device's camera as the screen uses it: a capture into a file (CameraX's `ImageCapture.takePicture`) and a
 * text scan (zxing-android-embedded's scanner). [current] is the device's camera; without one the screen says so.
 */
interface ScannerCamera {
    /** Takes a picture into [output], then calls [onSaved] or [onError] on the main thread. */
    fun takePicture(output: File, onSaved: () -> Unit, onError: (Exception) -> Unit)

    /** Scans a code and hands over its text, or null when nothing was read. */
    fun scan(onResult: (String?) -> Unit)

    companion object {
        @Volatile
        @JvmStatic
        var current: ScannerCamera? = null
    }
}

/** The camera route: takes a photo ([onPhoto]) or scans text ([onText]). */
@Composable
fun ScannerScreen(onPhoto: (File) -> Unit, onText: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val camera = remember { mutableStateOf(ScannerCamera.current) }
    val capture = remember(context, onPhoto) { ActionLambda(context, camera, onPhoto, 2) }
    var message by remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        val device = camera.value
        if (device == null) {
            Text("No camera available")
        } else {
            // ActionLambda captures into cacheDir/photos/<uuid>.jpg and hands the file to onPhoto.
            Button(onClick = { capture() }) { Text("Capture photo") }
            Button(onClick = { device.scan { text -> if (text.isNullOrBlank()) message = "Nothing scanned" else onText(text) } }) {
                Text("Scan text")
            }
        }
        message?.let { Text(it) }
    }
}
