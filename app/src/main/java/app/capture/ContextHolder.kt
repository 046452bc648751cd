package app.capture

import android.content.Context
import java.io.File

/** The photo processor: turns a captured or shared photo into the JPEG the chat sends. */
class ContextHolder(private val context: Context) {
    fun processAndSavePhoto(file: File): File =
        throw NotImplementedError("Step 11: downscale and compress the photo into the app's storage")
}
