/*
 * Opens the PDF read-only and draws page zero into an ARGB bitmap sized one pixel per page point.
 * Page and renderer are closed before the bitmap is compressed at JPEG quality 85 under a
 * millisecond-timestamp name.
 */
package app.assistant.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

// Renders the first page of the PDF into a JPEG in the cache directory; null on any failure.
class PdfThumbnailRenderer(private val pdfFile: File, private val owner: AssistantViewModel) {
    suspend fun render(): File? = try {
        val renderer = PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY))
        val page = renderer.openPage(0)
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        page.close()
        renderer.close()
        val outFile = File(owner.appContext.cacheDir, "pdf_page_${System.currentTimeMillis()}.jpg")
        try {
            outFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        } finally {
            // The finally block frees the bitmap whether or not compression succeeds; any thrown
            // error still ends in the outer catch.
            bitmap.recycle()
        }
        outFile
    } catch (e: Throwable) {
        null
    }
}
