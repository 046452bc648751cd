package callback

/** Ends what the panel started (the chat's voice input). */
fun interface DismissCallback {
    fun dismiss()
}
