package app.assistant.ui

import app.logging.AppLogger
import connectivity.ConnectivityCallback
import connectivity.ConnectivityObserver

/**
 * target and block are cast according to type_id, so a mismatched pairing throws
 * ClassCastException.
 */
class DeferredAction(private val type_id: Int, private val target: Any?, private val block: Any?) : () -> Any? {
    override fun invoke(): Any? = when (type_id) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            (target as (String) -> Unit).invoke(block as String)
            Unit
        }
        1 -> {
            val input = block as r0.Y0
            // Blank input is ignored; the field is cleared only after sending.
            if (!(input.value as String).isBlank()) {
                val value = input.value as String
                val viewModel = target as AssistantViewModel
                viewModel.sendMessage(value)
                viewModel.updateInput("")
            }
            Unit
        }
        2 -> {
            // Throws if the message carries no error detail.
            val errorDetail = (block as ChatMessage).errorDetail!!
            (target as c1.o0_2).a(k1.f_2(errorDetail, null, 6))
            Unit
        }
        3 -> {
            (target as ConnectivityObserver).connectivityManager.unregisterNetworkCallback(block as ConnectivityCallback)
            AppLogger.log("ConnectivityObserver: network callback unregistered")
            Unit
        }
        4 -> {
            (target as I0.h_2).a(8, false, true)
            (block as t3.o_2).a()
            Unit
        }
        else -> {
            val sizes = block as A4.i
            val density = sizes.a
            val containerSize = (sizes.b.value as J0.f_2).a
            val imageSize = (sizes.c.value as J0.f_2).a
            val unspecified = 9205357640488583168L
            // Falls back to 180x180 without a container size; otherwise fits the image to the container width.
            val size = if (containerSize == unspecified)
                y.d_2.d(180.0f, 180.0f)
            else if (imageSize == unspecified)
                // Example: an 800-wide image in a 400-wide container gets half its height; a
                // narrower image keeps its own size.
                y.d_2.d(w1.r_2.c(density.m0(J0.f_2.d(containerSize))), 180.0f)
            else
                y.d_2.d(w1.r_2.c(density.m0(minOf(J0.f_2.d(imageSize), J0.f_2.d(containerSize)))),
                        w1.r_2.c(density.m0(if (J0.f_2.d(imageSize) < J0.f_2.d(containerSize)) J0.f_2.b(imageSize) else J0.f_2.b(imageSize) * J0.f_2.d(containerSize) / J0.f_2.d(imageSize))))
            A4.k_2(size)
        }
    }
}
