package app.capture

import android.net.Uri
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Hands content shared from other apps (MainActivity) or captured by the camera to the chat. The item
 * waits until the chat has handled it and calls [clear].
 */
class ContentChannel {
    sealed class ShareItem {
        data class SharedImage(val uri: Uri) : ShareItem()
        data class SharedPdf(val uri: Uri) : ShareItem()
        data class SharedText(val text: String) : ShareItem()
        data class CapturedPhoto(val file: File) : ShareItem()
    }

    private val state = MutableStateFlow<ShareItem?>(null)
    val sharedContent: StateFlow<ShareItem?> = state

    fun send(item: ShareItem) {
        state.value = item
    }

    fun clear() {
        state.value = null
    }
}
