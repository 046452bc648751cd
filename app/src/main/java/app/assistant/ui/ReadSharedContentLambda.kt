/*
 * Sends a shared URI by MIME type: images go as photos, PDFs are rendered to an image and sent,
 * and text is submitted as a message.
 */
package app.assistant.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadSharedContentLambda(private val owner: AssistantViewModel, private val uri: Uri) {
    suspend operator fun invoke() {
        // An unknown type falls back to a binary type that matches no branch, so nothing is sent.
        val type = owner.appContext.contentResolver.getType(uri) ?: "application/octet-stream"
        if (type.startsWith("image/")) {
            owner.copyUriToFile(uri, "jpg")?.let { owner.sendPhoto(it, "") }
            return
        }
        if (type == "application/pdf") {
            owner.copyUriToFile(uri, "pdf")?.let { pdf ->
                val image = withContext(Dispatchers.IO) { PdfThumbnailRenderer(pdf, owner).render() }
                // The copied PDF is deleted after rendering, whether or not an image was produced.
                pdf.delete()
                image?.let { owner.sendPhoto(it, "Shared PDF") }
            }
            return
        }
        if (type.startsWith("text/")) {
            owner.appContext.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }?.let { owner.submitMessage(it) }
        }
    }
}
