package app.capture

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The photo store: photos staged for the assistant under their photo id (the id the chat sends as
 * `[Photo ID: …]`, which attach_photo_to_doc looks up), and the photos sent so far.
 */
class PhotoStore {
    val files: MutableMap<String, File> = ConcurrentHashMap()

    data class SavedPhoto(val path: String, val caption: String, val isSent: Boolean, val savedAt: Long)

    private val saved = mutableListOf<SavedPhoto>()
    val photos: List<SavedPhoto> get() = synchronized(saved) { saved.toList() }

    fun savePhoto(path: String, caption: String, isSent: Boolean) {
        synchronized(saved) { saved.add(SavedPhoto(path, caption, isSent, System.currentTimeMillis())) }
    }
}
