package com.belvalin.app.data

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends requests for the app's server with the stored tokens, trying the other known servers on a
 * network failure; the one that answers becomes the current server. Other requests pass through.
 */
class FailoverInterceptor(private val settings: AppSettings) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        // Canonical forms, so case and default ports don't matter.
        val base = canonical(settings.serverUrl)
        if (base == null || !url.startsWith("$base/")) return chain.proceed(request)
        val rest = url.substring(base.length)

        var last: IOException? = null
        for (server in settings.servers) {
            val target = canonical(server) ?: continue
            val builder = request.newBuilder().url(target + rest)
            settings.deviceToken?.let { builder.header("X-Device-Token", it) }
            settings.authToken?.let { builder.header("Authorization", "Bearer $it") }
            try {
                val response = chain.proceed(builder.build())
                if (server != settings.serverUrl) settings.serverUrl = server
                return response
            } catch (e: IOException) {
                last = e
            }
        }
        throw last ?: IOException("No server address to try.")
    }

    private fun canonical(server: String): String? = server.toHttpUrlOrNull()?.toString()?.trimEnd('/')
}
