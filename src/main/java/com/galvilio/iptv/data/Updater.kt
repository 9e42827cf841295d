/*
 * Checks a JSON manifest for a newer APK, downloads the APK into the cache, hashes a file and
 * starts the system installer. check and download switch to the IO dispatcher and turn any
 * exception or unsuccessful HTTP reply into null. The manifest's url feeds download, and its
 * sha256 can be compared with fileSha256 of the downloaded file before install hands that file
 * over. fileSha256 and install run on the caller's thread.
 */
package com.galvilio.iptv.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.galvilio.iptv.R
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** In-app updates: a JSON manifest at the update_url setting names the newest APK and its sha256. */
object Updater {
    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson keeps these
     * defaults for keys missing from the manifest. A missing versionCode of 0 is never newer than
     * a positive installed one.
     */
    data class Info(
        val versionCode: Long = 0,
        val versionName: String = "",
        val notes: String = "",
        val url: String = "",
        val sha256: String = ""
    )

    /**
     * Each call builds a new client, and the same limit applies to connecting and to each read.
     */
    private fun client(timeoutSec: Long) =
        OkHttpClient.Builder().connectTimeout(timeoutSec, TimeUnit.SECONDS).readTimeout(timeoutSec, TimeUnit.SECONDS).build()

    /** The manifest's entry when it is newer than the installed version; null otherwise or on any failure. */
    suspend fun check(ctx: Context, timeoutSec: Long = 10L): Info? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(ctx.getString(R.string.update_url)).build()
            val info = client(timeoutSec).newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                // body!! throws when there is no body; the surrounding runCatching turns that into
                // null.
                Gson().fromJson(resp.body!!.string(), Info::class.java)
            }
            // versionCode is deprecated on newer APIs, and its Int is widened to compare with the
            // manifest's Long.
            @Suppress("DEPRECATION")
            val current = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode.toLong()
            // Example: installed 41 and manifest 42 with a url gives the Info; manifest 41, or 42
            // with a blank url, gives null.
            info?.takeIf { it.versionCode > current && it.url.isNotBlank() }
        }.getOrNull()
    }

    /** Downloads the APK into the cache, reporting whole percents; null on failure. */
    suspend fun download(ctx: Context, url: String, onProgress: (Int) -> Unit): File? = withContext(Dispatchers.IO) {
        runCatching {
            // The file name is fixed, so each download overwrites the last one.
            val out = File(ctx.cacheDir, "updates/app-update.apk").apply { parentFile?.mkdirs() }
            client(30).newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val body = resp.body!!
                // contentLength is -1 when the server sends no length; pct then stays 0 for the
                // whole download.
                val total = body.contentLength()
                var done = 0L
                var last = -1
                body.byteStream().use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            val pct = if (total > 0) (done * 100 / total).toInt() else 0
                            // Only changes are reported. Example: a 1,000,000-byte body read in 64
                            // KiB chunks gives 6, 13, 19 … up to 100, about 16 calls.
                            if (pct != last) { last = pct; onProgress(pct) }
                        }
                    }
                }
            }
            // Returned only after both streams are closed, so the file is complete.
            out
        }.getOrNull()
    }

    fun fileSha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Lower-case hex, two digits per byte, giving 64 characters for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Hands the APK to the system package installer through the FileProvider. */
    fun install(ctx: Context, file: File) {
        // getUriForFile throws unless a FileProvider with this authority is declared and its paths
        // cover the updates folder in the cache.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK allows starting
            // from a context that is not an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
