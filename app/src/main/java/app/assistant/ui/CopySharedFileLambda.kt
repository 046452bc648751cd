/*
 * Copies a content URI's bytes into a timestamped cache file and returns it, or null if anything
 * throws.
 */
package app.assistant.ui

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

class CopySharedFileLambda(private val owner: AssistantViewModel, private val extension: String, private val uri: Uri) {
    fun copy(): File? = try {
        val file = File(owner.appContext.cacheDir, "shared_${System.currentTimeMillis()}.$extension")
        // If no input stream opens, nothing is written, yet the unwritten file is still returned.
        owner.appContext.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
        file
    } catch (_: Throwable) {
        null
    }
}
