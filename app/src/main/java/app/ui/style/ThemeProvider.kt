package app.ui.style

import app.offline.LazyFactory
import app.core.PlatformInfo
import r0.Y0

object ThemeProvider {

    /**
     * The state is filled at init when the SDK check passes. Otherwise it stays null and is
     * retried on each call.
     */
    val lazyCache: LazyFactory =
        LazyFactory(26).apply {
            cachedState = if (PlatformInfo.hasSdk())
                createThemeState()
            else
                null
        }

    /**
     * Without the SDK, every call returns the fallback and checks again.
     */
    fun getCurrentValue(): Y0 {

        var current = lazyCache.cachedState as Y0?

        if (current != null) {
            return current
        }

        // only a created state is cached; the fallback is not
        current = if (PlatformInfo.hasSdk()) {
            lazyCache.createThemeState().also {
                lazyCache.cachedState = it
            }
        } else {
            FutureOwnerRef.fallbackState
        }

        return current
    }
}
