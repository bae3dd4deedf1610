/*
 * Declares the backend HTTP API as Retrofit suspend functions for update and signed-config checks,
 * account auth, activation, the ad and media catalogue, and failure reports. Retrofit builds the
 * implementation, resolving each relative path against its base URL and decoding each response
 * into the declared type.
 */
package com.belvalin.app.data

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface BelvaLinService {
    @GET("app/latest")
    suspend fun latestApp(@Query("current") current: Int): UpdateInfo

    /** Signed server config for this device. */
    @GET("app/config")
    suspend fun appConfig(@Query("current") current: Int, @Query("device_id") deviceId: String): SignedConfig

    // ── Auth ─────────────────────────────────────────────────────────────
    @POST("register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    /**
     * Returns the raw body rather than a decoded type, so the caller must close it to release the
     * connection.
     */
    @POST("logout")
    suspend fun logout(): ResponseBody

    @GET("me")
    suspend fun me(): MeResponse

    // ── Activation ───────────────────────────────────────────────────────
    @POST("activate")
    suspend fun activate(@Body body: ActivateRequest): ActivateResponse

    // ── Catalogue ────────────────────────────────────────────────────────
    @GET("categories")
    suspend fun categories(): CategoriesResponse

    @GET("ads")
    suspend fun ads(): AdsResponse

    /** Reports an event for the given ad. */
    @POST("ads/{id}/event")
    suspend fun adEvent(@Path("id") id: Int, @Body body: AdEvent)

    /**
     * Null type, category or search values are left out of the query string, so they act as unset
     * filters. Page is always sent, and per_page is 40 when omitted.
     */
    @GET("media")
    suspend fun media(
        @Query("type") type: String?,
        @Query("category") category: Int?,
        @Query("search") search: String?,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 40
    ): MediaPage

    @GET("media/{id}")
    suspend fun mediaDetail(@Path("id") id: Int): MediaDetail

    /** Tells the backend an item failed to load. */
    @POST("media/{id}/playback-error")
    suspend fun reportPlaybackError(@Path("id") id: Int): ResponseBody
}
