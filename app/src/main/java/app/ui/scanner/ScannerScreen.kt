package app.ui.scanner

import androidx.compose.runtime.Composable
import java.io.File

/** The camera route: takes a photo ([onPhoto]) or scans text ([onText]). */
@Composable
fun ScannerScreen(onPhoto: (File) -> Unit, onText: (String) -> Unit, onBack: () -> Unit) {
    throw NotImplementedError("Step 11: the camera screen")
}
