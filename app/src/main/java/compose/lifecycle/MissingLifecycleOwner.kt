package compose.lifecycle

import androidx.lifecycle.LifecycleOwner

/**
 * Default factory of the fallback LocalLifecycleOwner; throws because no owner was provided.
 */
class MissingLifecycleOwner : Function0<LifecycleOwner> {
    /**
     * error() throws IllegalStateException, so reading without a provided owner fails immediately.
     */
    override fun invoke(): LifecycleOwner = error("CompositionLocal LocalLifecycleOwner not present")

    companion object {
        val instance = MissingLifecycleOwner()
    }
}
