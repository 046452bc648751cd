package app.network

import okhttp3.Interceptor
import okhttp3.Response

/** Signs every request to the worker with the device token that enrollment stored. */
class ConfigInterceptor(private val config: NetworkConfig) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("Authorization", "Bearer " + config.deviceToken)
                .build()
        )
}
