package app.ui.scanner

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.assistant.ui.ActionLambda
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.SourceData
import com.journeyapps.barcodescanner.camera.PreviewCallback
import java.io.File

/**
 * The camera as the screen uses it: a capture into a file and a text scan. [current] replaces the device's
 * camera ([DeviceCamera]) where a run provides one; a device without a camera gets a message.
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

/**
 * The device's camera through zxing-android-embedded's [BarcodeView] (CameraX, which [ActionLambda]'s capture was
 * written against, isn't available to this build): a capture saves the next preview frame as a JPEG, a scan
 * decodes the next code in view.
 */
class DeviceCamera(private val view: BarcodeView) : ScannerCamera {
    private val main = Handler(Looper.getMainLooper())

    override fun takePicture(output: File, onSaved: () -> Unit, onError: (Exception) -> Unit) {
        val instance = view.cameraInstance ?: return onError(IllegalStateException("Camera is closed"))
        instance.requestPreview(object : PreviewCallback {
            override fun onPreview(sourceData: SourceData) {
                val saved = runCatching { output.outputStream().use { sourceData.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
                main.post { saved.exceptionOrNull()?.let { onError(Exception(it)) } ?: onSaved() }
            }

            override fun onPreviewError(e: Exception) {
                main.post { onError(e) }
            }
        })
    }

    override fun scan(onResult: (String?) -> Unit) = view.decodeSingle { onResult(it.text) }
}

/** The camera route: takes a photo ([onPhoto]) or scans text ([onText]). */
@Composable
fun ScannerScreen(onPhoto: (File) -> Unit, onText: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val preview = remember {
        val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        if (ScannerCamera.current == null && hasCamera) BarcodeView(context) else null
    }
    val camera = remember { mutableStateOf(ScannerCamera.current ?: preview?.let(::DeviceCamera)) }
    val capture = remember(context, onPhoto) { ActionLambda(context, camera, onPhoto, 2) }
    var message by remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        preview?.let { view ->
            AndroidView({ view }, Modifier.fillMaxWidth().weight(1f))
            DisposableEffect(view) {
                view.resume()
                onDispose { view.pause() }
            }
        }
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
