package app.ui.style

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.emoji2.text.EmojiCompat

object EmojiCompatStatus {

    /**
     * The state is filled at init when the SDK check passes. Otherwise it stays null and is
     * retried on each call.
     */
    private var loadState: State<Boolean>? =
            if (EmojiCompat.isConfigured())
                getFontLoadState()
            else
                null

    /**
     * Without the SDK, every call returns the fallback and checks again.
     */
    fun getCurrentValue(): State<Boolean> {

        var current = loadState

        if (current != null) {
            return current
        }

        // only a created state is cached; the fallback is not
        current = if (EmojiCompat.isConfigured()) {
            getFontLoadState().also {
                loadState = it
            }
        } else {
            Falsey
        }

        return current
    }

    // EmojiCompat's state: settled states are immutable, a pending load is observed until its callback
    private fun getFontLoadState(): State<Boolean> {
        val ec = EmojiCompat.get()
        return if (ec.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            ImmutableBool(true)
        } else {
            val mutableLoaded = mutableStateOf(false)
            val initCallback = object : EmojiCompat.InitCallback() {
                override fun onInitialized() {
                    mutableLoaded.value = true // update previous observers
                    loadState = ImmutableBool(true) // never observe again
                }

                override fun onFailed(throwable: Throwable?) {
                    loadState = Falsey // never observe again
                }
            }
            ec.registerInitCallback(initCallback)
            mutableLoaded
        }
    }
}

private class ImmutableBool(override val value: Boolean) : State<Boolean>

private val Falsey = ImmutableBool(false)
