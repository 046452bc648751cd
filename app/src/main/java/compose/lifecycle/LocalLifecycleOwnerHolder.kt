package compose.lifecycle

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

object LocalLifecycleOwnerHolder {
    /**
     * Finds Compose UI's LocalLifecycleOwner CompositionLocal via reflection.
     * If the getter is missing, is marked @Deprecated, fails or returns something else,
     * a static fallback is used whose default throws IllegalStateException when read.
     */
    val localLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner> = try {
        @Suppress("UNCHECKED_CAST")
        val androidXLifecycleCompositionLocalKt = LifecycleOwner::class.java.classLoader!!.loadClass(
            "androidx.compose.ui.platform.AndroidCompositionLocals_androidKt"
        )
        // Throws when the getter is absent, which lands in the catch below.
        val getLocalLifecycleOwnerMethod = androidXLifecycleCompositionLocalKt.getMethod(
            "getLocalLifecycleOwner"
        )
        // Only Kotlin's @Deprecated is checked; a deprecated getter is treated the same as a
        // missing one.
        val containsKotlinDeprecatedAnnotation = getLocalLifecycleOwnerMethod.annotations.any {
            it is Deprecated
        }
        if (containsKotlinDeprecatedAnnotation) {
            staticCompositionLocalOf(MissingLifecycleOwner.instance)
        } else { // Found actual local CompositionLocal
            // The getter is static, so it is invoked with a null receiver; a result of another
            // type throws and falls back.
            @Suppress("UNCHECKED_CAST")
            getLocalLifecycleOwnerMethod.invoke(null) as ProvidableCompositionLocal<LifecycleOwner>
        }
    } catch (ignored: Throwable) {
        // In case implementation and API of Compose UI change from what's expected
        staticCompositionLocalOf(MissingLifecycleOwner.instance)
    }
}
