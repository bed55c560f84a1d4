/*
 * Checks the server for a newer app build and, when there is one, downloads it and hands it to the
 * system PackageInstaller. checkForUpdateOnStartup runs checkForUpdate on an IO coroutine and only
 * logs its failures. The check compares the server's versionCode with the installed one and stops
 * unless install permission is present. It then announces the update by speech, streams the APK
 * into an install session and commits it, and the result comes back as a broadcast with action
 * OTA_INSTALL aimed at this package. destroy cancels the scope's coroutines.
 */
package com.cyrira.poc_aocptt.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import com.cyrira.poc_aocptt.audio.TtsManager
import com.cyrira.poc_aocptt.network.ApiClient
import com.cyrira.poc_aocptt.network.Tls12SocketFactory
import com.cyrira.poc_aocptt.util.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the server for a newer build and installs it through a PackageInstaller session.
 */
class OtaUpdateManager(private val context: Context, private val ttsManager: TtsManager) {

    companion object {
        private const val TAG = "OtaUpdateManager"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Longer timeouts than ApiClient's, because this client also downloads the APK.
     */
    private val client = Tls12SocketFactory.enableTls12(OkHttpClient.Builder(), context)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun checkForUpdateOnStartup() {
        scope.launch {
            try {
                checkForUpdate()
            } catch (e: Exception) {
                Logger.e(TAG, "OTA check failed: ${e.message}")
            }
        }
    }

    private fun checkForUpdate() {
        val serverUrl = ApiClient.serverUrl(context)
        val latest = client.newCall(Request.Builder().url("$serverUrl/api/poc/ota/latest").build()).execute().use {
            if (!it.isSuccessful) {
                Logger.w(TAG, "OTA check: HTTP ${it.code}")
                // Returns from checkForUpdate itself, not only from the use block, after the
                // response has been closed.
                return
            }
            // An empty body makes JSONObject throw, and the catch in checkForUpdateOnStartup logs
            // the error.
            JSONObject(it.body?.string().orEmpty())
        }
        // A missing versionCode reads as 0, which is not newer than any installed code of 0 or
        // more.
        val versionCode = latest.optLong("versionCode", 0)
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        Logger.i(TAG, "OTA check: server=$versionCode installed=$installed")
        // For example, server 42 with installed 41 goes ahead, while server 41 with installed 41
        // stops here.
        if (versionCode <= installed) return
        // Without install permission, the user is sent to the settings screen and this check ends.
        if (!checkAndFixPermissions()) {
            Logger.w(TAG, "OTA update $versionCode waits for the install permission")
            return
        }

        ttsManager.speak("พบเวอร์ชันใหม่ กำลังอัพเดท")
        // The server's url field is a path appended to serverUrl, so "/ota/app.apk" is fetched
        // from the server's root; a missing field gives the bare server URL.
        val url = serverUrl + latest.optString("url")
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("download failed: HTTP ${response.code}")
            val installer = context.packageManager.packageInstaller
            // A full-install session; the APK is written to it as update.apk, and a length of -1
            // means the size is unknown.
            val sessionId = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            )
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, -1).use { out ->
                    response.body!!.byteStream().copyTo(out)
                    // Flushes the written bytes to disk before commit, so the installer reads the
                    // whole APK.
                    session.fsync(out)
                }
                // From API 31 a PendingIntent needs an explicit mutability flag; it is made
                // mutable so the installer can add its status extras.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code gives each session its own PendingIntent.
                val status = PendingIntent.getBroadcast(
                    context, sessionId, Intent("com.cyrira.poc_aocptt.OTA_INSTALL").setPackage(context.packageName), flags
                )
                // The install finishes asynchronously and reports through the broadcast, so the
                // log line below only means the session was handed over.
                session.commit(status.intentSender)
            }
            Logger.i(TAG, "OTA update $versionCode handed to the package installer")
        }
    }

    /**
     * True when the app may install packages; else opens the screen that allows it and returns
     * false.
     */
    fun checkAndFixPermissions(): Boolean {
        // Below API 26 there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        if (context.packageManager.canRequestPackageInstalls()) return true
        Logger.w(TAG, "Install permission missing, opening its settings screen")
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return false
    }

    fun destroy() {
        scope.cancel()
    }
}
