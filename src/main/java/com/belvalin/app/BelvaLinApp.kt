package com.belvalin.app

import android.app.Application
import com.belvalin.app.data.ApiClient
import com.belvalin.app.data.AppSettings

/** Raíz de composición: crea AppSettings y el ApiClient de la app. */
class BelvaLinApp : Application() {
    lateinit var settings: AppSettings
        private set
    lateinit var api: ApiClient
        private set

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        // Built after settings, which it takes; reading either before onCreate throws.
        api = ApiClient(settings)
    }
}
