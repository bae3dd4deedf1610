package com.belvalin.app.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * File downloads with resume and progress, and the SHA-256 of a file.
 */
object Downloads {

    /**
     * With [resume], a partial [dest] is continued when the server answers 206 and started over on
     * 200. Progress runs from 0 to 1 when the size is known.
     */
    fun download(http: OkHttpClient, url: String, dest: File, resume: Boolean, onProgress: (Float) -> Unit) {
        val have = if (resume) dest.length() else 0L
        val builder = Request.Builder().url(url)
        if (have > 0) builder.header("Range", "bytes=$have-")
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed (HTTP ${response.code}).")
            val append = response.code == 206
            val body = response.body!!
            var done = if (append) have else 0L
            val total = body.contentLength().let { if (it < 0) -1L else it + done }
            var shown = -1
            body.byteStream().use { input ->
                FileOutputStream(dest, append).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Reported once per percent.
                        if (total > 0 && (done * 100 / total).toInt() != shown) {
                            shown = (done * 100 / total).toInt()
                            onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
        }
    }

    /** Lower-case hex. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Downloads [url] into the cache dir as [name], off the main thread. */
    suspend fun toCache(context: Context, http: OkHttpClient, url: String, name: String, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            File(context.cacheDir, name).also { download(http, url, it, resume = false, onProgress = onProgress) }
        }
}
