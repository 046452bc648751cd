package compose.lifecycle

import androidx.lifecycle.v_2

/**
 * Default factory of the fallback LocalLifecycleOwner; throws because no owner was provided.
 */
class MissingLifecycleOwner : Function0<v_2> {
    /**
     * error() throws IllegalStateException, so reading without a provided owner fails immediately.
     */
    override fun invoke(): v_2 = error("CompositionLocal LocalLifecycleOwner not present")

    companion object {
        val instance = MissingLifecycleOwner()
    }
}
