// Stands in for the device camera (app.ui.scanner.DeviceCamera: zxing-android-embedded's preview capture and scan):
// Robolectric has no camera device for it. A run sets what the next capture writes and what the
// next scan reads, then installs it as ScannerCamera.current.
package camera

import app.ui.scanner.ScannerCamera
import java.io.File
import java.io.IOException

class StandInCamera(
    /** The JPEG bytes the next capture writes; null makes the capture fail. */
    var image: ByteArray? = null,
    /** The text the next scan reads; null reads nothing. */
    var text: String? = null,
) : ScannerCamera {
    val captures = mutableListOf<File>()

    override fun takePicture(output: File, onSaved: () -> Unit, onError: (Exception) -> Unit) {
        val bytes = image ?: return onError(IOException("no image"))
        output.writeBytes(bytes)
        captures += output
        onSaved()
    }

    override fun scan(onResult: (String?) -> Unit) = onResult(text)
}
