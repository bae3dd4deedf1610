/*
 * Provides one HTTP entry point for the app: a shared JSON configuration and an OkHttp client with
 * a failover interceptor feed a Retrofit service that is rebuilt lazily whenever the configured
 * server URL changes. Callers pass a block to call, which runs it against that service and returns
 * ApiResult.Ok, or an ApiResult.Err whose code is chosen by the exception type.
 */
package com.belvalin.app.data

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Owns the Retrofit service and turns transport failures into ApiResult.Err.
 */
class ApiClient(private val settings: AppSettings) {

    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        ignoreUnknownKeys = true   // forward-compatible with server-side additions
        // Absent nullable fields decode as null, and null values are left out when encoding.
        explicitNulls = false
        // A null or unknown enum value for a non-null property with a default falls back to that
        // default instead of failing.
        coerceInputValues = true
        // Maps camelCase properties to snake_case keys, e.g. interstitialMinSeconds to
        // interstitial_min_seconds.
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(FailoverInterceptor(settings))
        .build()

    // Rebuilt whenever the configured server URL changes.
    private var cachedBaseUrl: String? = null
    private var cachedService: BelvaLinService? = null

    /**
     * Synchronized so concurrent callers cannot build two services or read the cached URL and
     * service out of step.
     */
    @Synchronized
    private fun service(): BelvaLinService {
        val url = settings.serverUrl + "/api/"
        // Comparing the full URL means a settings change takes effect on the next call without a
        // restart.
        if (url != cachedBaseUrl || cachedService == null) {
            cachedService = Retrofit.Builder()
                .baseUrl(url)
                .client(http)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(BelvaLinService::class.java)
            cachedBaseUrl = url
        }
        // Safe to assert, because the branch above has just set the service or it was set before.
        return cachedService!!
    }

    /**
     * Run [block] against the service, mapping exceptions to ApiResult:
     *  - HttpException → server-provided error code + message
     *  - IOException → plain human-readable "can't reach" message
     *  - IllegalArgumentException → invalid server address message
     *  - anything else (except cancellation) → generic error
     */
    suspend fun <T> call(block: suspend (BelvaLinService) -> T): ApiResult<T> = try {
        ApiResult.Ok(block(service()))
    } catch (e: HttpException) {
        // If reading or decoding the error body fails, body stays null and the message falls back
        // to e.g. "Server error (404).".
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            ?.let { runCatching { json.decodeFromString<ApiErrorBody>(it) }.getOrNull() }
        ApiResult.Err(
            status = e.code(),
            code = body?.error,
            message = body?.message ?: "Server error (${e.code()}).",
        )
    } catch (e: IOException) {
        val tried = settings.servers.size
        val msg = if (tried > 1) {
            "Can't reach the server (tried $tried addresses). Check the internet connection."
        } else {
            "Can't reach the server at ${settings.serverUrl}. Check the network and the server address."
        }
        // Status 0 marks a failure with no HTTP response.
        ApiResult.Err(0, "network", msg)
    } catch (e: SerializationException) {
        // An undecodable body is no address fault, though it subclasses IllegalArgumentException.
        ApiResult.Err(0, "unknown", e.message ?: "Unexpected error.")
    } catch (e: IllegalArgumentException) {
        // Retrofit's baseUrl throws this for a malformed address; this catch must stay after
        // SerializationException.
        ApiResult.Err(0, "bad_url", "The server address \"${settings.serverUrl}\" is not valid.")
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an error result.
        throw e
    } catch (e: Exception) {
        ApiResult.Err(0, "unknown", e.message ?: "Unexpected error.")
    }
}
