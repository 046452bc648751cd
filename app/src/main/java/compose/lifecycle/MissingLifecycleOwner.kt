package compose.lifecycle

import androidx.lifecycle.v_2
import r0.Z0_2
import r0.p0_2

object LocalLifecycleOwnerHolder {
    /**
     * Finds Compose UI's LocalLifecycleOwner CompositionLocal via reflection.
     * If the getter is missing, is marked @Deprecated, fails or returns something else,
     * a static fallback is used whose default throws IllegalStateException when read.
     */
    val localLifecycleOwner: p0_2<v_2> = try {
        @Suppress("UNCHECKED_CAST")
        val androidXLifecycleCompositionLocalKt = v_2::class.java.classLoader!!.loadClass(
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
            Z0_2(MissingLifecycleOwner.instance)
        } else { // Found actual local CompositionLocal
            // The getter is static, so it is invoked with a null receiver; a result of another
            // type throws and falls back.
            @Suppress("UNCHECKED_CAST")
            getLocalLifecycleOwnerMethod.invoke(null) as p0_2<v_2>
        }
    } catch (ignored: Throwable) {
        // In case implementation and API of Compose UI change from what's expected
        Z0_2(MissingLifecycleOwner.instance)
    }
}
