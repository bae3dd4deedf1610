/*
 * Downloads an app update APK into an "updates" folder, checks it, and passes it to the system
 * package installer. download tries each announced URL in turn with a resumable fetch. It verifies
 * the result against size, SHA-256, package name, version and signing keys, then stores it in
 * readyFile and calls install. progress, error and readyFile are Compose state, so a UI reading
 * them recomposes when they change. progress is non-null only while download runs, which cleanup
 * checks before deleting anything.
 */
package com.belvalin.app.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.belvalin.app.BuildConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class UpdateManager(private val context: Context, private val http: OkHttpClient) {

    /** null = idle, 0f..1f = downloading. */
    var progress by mutableStateOf<Float?>(null)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** The verified APK, ready to hand to the installer. */
    var readyFile by mutableStateOf<File?>(null)
        private set

    /**
     * Recomputed on every access: falls back to internal storage when external files are
     * unavailable, and mkdirs runs each time so the folder exists.
     */
    private val dir: File
        get() {
            val base = (context.getExternalFilesDir(null) ?: context.filesDir)
            return File(base, "updates").apply { mkdirs() }
        }

    /** Download (resumably) and verify; ends with the installer prompt. */
    suspend fun download(info: UpdateInfo) {
        if (info.urls.isEmpty()) return
        error = null
        progress = 0f
        try {
            val file = withContext(Dispatchers.IO) {
                // The name embeds the announced version, e.g. versionCode 42 gives
                // media-hub-42.apk; the filter below keeps every file whose name starts with it.
                val dest = File(dir, "media-hub-${info.versionCode}.apk")
                // Discard files from other versions; keep this version's (possibly partial) download.
                dir.listFiles()
                    ?.filter { !it.name.startsWith(dest.name) }
                    ?.forEach { it.delete() }
                // A complete, valid file is reused without any network call; if verification
                // fails, reject deletes it, so the download below starts from nothing.
                if (dest.exists() && runCatching { verify(dest, info) }.isSuccess) return@withContext dest

                var lastError: Exception? = null
                // URLs are tried in order; any failure, including a failed verification, moves on
                // to the next, and only the last error is thrown.
                for (url in info.urls) {
                    try {
                        Downloads.download(http, url, dest, resume = true) { p ->
                            progress = p
                        }
                        verify(dest, info)
                        return@withContext dest
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        lastError = e
                    }
                }
                throw lastError ?: IOException("Download failed.")
            }
            readyFile = file
            install()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message becomes the user-facing error; the finally below resets progress on
            // success, failure and cancellation alike.
            error = e.message ?: "Download failed."
        } finally {
            progress = null
        }
    }

    /**
     * Does nothing while a download is running, so the file being written is never deleted
     * underneath it.
     */
    fun cleanup() {
        if (progress == null) {
            readyFile = null
            dir.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Returning Nothing lets callers use it after an elvis operator, as with the archive lookup
     * below.
     */
    private fun reject(file: File, message: String): Nothing {
        file.delete()
        throw IOException(message)
    }

    @Suppress("DEPRECATION")
    private fun verify(apk: File, info: UpdateInfo) {
        // Both size and hash checks are optional; a null fileSize or sha256 skips that check.
        info.fileSize?.let { expected ->
            if (apk.length() != expected) {
                reject(apk, "The download is incomplete. Please try again.")
            }
        }
        info.sha256?.let { expected ->
            if (!Downloads.sha256(apk).equals(expected, ignoreCase = true)) {
                reject(apk, "The download was corrupted. Please try again.")
            }
        }

        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(
            apk.path,
            PackageManager.GET_SIGNATURES
        ) ?: reject(apk, "The downloaded file is not a valid app.")
        if (archive.packageName != context.packageName) {
            reject(apk, "The download is for a different app.")
        }
        // longVersionCode exists from API 28; older devices only have the int versionCode.
        val version = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode
        else archive.versionCode.toLong()
        // Must match the announced version and be newer than this build.
        if (version != info.versionCode.toLong() || version <= BuildConfig.VERSION_CODE) {
            reject(apk, "The download is version $version, expected ${info.versionCode}.")
        }
        val installed = pm.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES
        )
        val installedSigs = signatures(installed)
        val apkSigs = signatures(archive)
        // Signing sets are compared only when both sides report signatures; if either set is
        // empty, the check is skipped.
        if (installedSigs.isNotEmpty() && apkSigs.isNotEmpty() && installedSigs != apkSigs) {
            reject(
                apk,
                "The update is signed with a different key. Uninstall this app and " +
                    "install the new one from the website."
            )
        }
    }

    @Suppress("DEPRECATION")
    private fun signatures(info: PackageInfo): Set<String> {
        val sigs = info.signatures ?: return emptySet()
        return sigs.map { it.toCharsString() }.toSet()
    }

    fun install() {
        val apk = readyFile ?: return
        // From API 26 the user must allow this app to install packages; error carries the
        // instruction, and a missing settings screen is ignored.
        if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            error = "Allow \"Install unknown apps\" for Media Hub, then press Install again."
            try {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: ActivityNotFoundException) {
            }
            return
        }
        error = null
        // API 24 and later need a content URI from FileProvider under the packageName + ".files"
        // authority; older versions take a plain file URI.
        val uri = if (Build.VERSION.SDK_INT >= 24) {
            FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        } else {
            Uri.fromFile(apk)
        }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            error = "This device can't install apps directly. Download the update from the website instead."
        }
    }
}
