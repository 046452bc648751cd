/*
 * Builds a Retrofit instance for a given base URL: an OkHttp client with fixed timeouts and an
 * optional interceptor, plus a Moshi converter that reads Kotlin classes by reflection.
 */
package app.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitFactory {
    /** Retrofit for [baseUrl] (a missing trailing slash is added), JSON through Moshi, [interceptor] when given. */
    fun createRetrofit(baseUrl: String, interceptor: Interceptor?): Retrofit {
        // A call fails if connecting takes over 30 seconds or a single read waits over 120.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .apply { if (interceptor != null) addInterceptor(interceptor) }
            .build()
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
    }
}
