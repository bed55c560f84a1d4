/*
 * Blocking HTTP client that sends the device's JSON POST requests to the PTT server's /api/poc
 * endpoints. Each call builds its request through request, which prefixes the server URL read from
 * poc_prefs and adds a Bearer header when a token is given. authenticate turns a non-2xx reply
 * into an error object. Every other call goes through post, which throws IOException on a non-2xx
 * reply. serverUrl and socketUrl read the server settings and fall back to fixed defaults when
 * they are unset.
 */
package com.cyrira.poc_aocptt.network

import android.content.Context
import android.location.Location
import com.cyrira.poc_aocptt.util.Logger
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * REST client for the PTT server. Every call blocks, so callers run it off the main thread.
 */
class ApiClient(private val context: Context) {

    companion object {
        private const val TAG = "ApiClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Server settings, kept in poc_prefs beside the knob position. Every class that talks to
        // the server reads them here.
        fun serverUrl(context: Context): String =
            context.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE)
                .getString("server_url", null) ?: "https://ptt-server.example"

        /**
         * Reads the same prefs file in the same way as serverUrl, but for the socket address.
         */
        fun socketUrl(context: Context): String =
            context.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE)
                .getString("socket_url", null) ?: "https://voice-server.example"
    }

    /**
     * Built once for each ApiClient through Tls12SocketFactory.enableTls12, with 15-second connect
     * and read timeouts, so an unreachable server fails the call instead of blocking indefinitely.
     */
    private val client: OkHttpClient = Tls12SocketFactory.enableTls12(OkHttpClient.Builder(), context)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the reply body, or {"error":true,"code":<status>} for a non-2xx reply. An I/O
     * failure throws.
     */
    fun authenticate(deviceId: String): JSONObject {
        // Authentication carries no token, only the device id in the imei field.
        client.newCall(request("/api/poc/auth", null, JSONObject().put("imei", deviceId))).execute().use { response ->
            if (!response.isSuccessful) {
                Logger.w(TAG, "auth failed: HTTP ${response.code}")
                // For example, a 401 reply yields {"error":true,"code":401}; callers have to check
                // for the error key, because nothing is thrown in this case.
                return JSONObject().put("error", true).put("code", response.code)
            }
            // A missing or empty body becomes {}, so JSONObject is never given an empty string.
            return JSONObject(response.body?.string().orEmpty().ifEmpty { "{}" })
        }
    }

    fun registerDevice(deviceId: String) {
        post("/api/poc/register", null, JSONObject().put("imei", deviceId))
    }

    fun setHomeGroup(token: String, groupId: String) {
        post("/api/poc/home-group", token, JSONObject().put("groupId", groupId))
    }

    fun setGroupRole(token: String, groupId: String, role: String) {
        post("/api/poc/group-role", token, JSONObject().put("groupId", groupId).put("role", role))
    }

    fun updateLocation(token: String, lat: Double, lng: Double) {
        post("/api/poc/location", token, JSONObject().put("lat", lat).put("lng", lng))
    }

    fun sendEmergency(token: String, deviceId: String, loc: Location?) {
        // Location is optional; without it, the body carries only the device id.
        val body = JSONObject().put("imei", deviceId)
        if (loc != null) {
            body.put("location", JSONObject().put("lat", loc.latitude).put("lng", loc.longitude)
                .put("accuracy", loc.accuracy))
        }
        post("/api/poc/emergency", token, body)
    }

    /**
     * The URL is read from prefs on every request, so a changed server_url takes effect on the
     * next call without rebuilding the client.
     */
    private fun request(path: String, token: String?, body: JSONObject): Request =
        Request.Builder()
            .url(serverUrl(context) + path)
            .post(body.toString().toRequestBody(JSON))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()

    private fun post(path: String, token: String?, body: JSONObject) {
        // use closes the response on both the failing and the succeeding path; the body is never
        // read.
        client.newCall(request(path, token, body)).execute().use { response ->
            if (!response.isSuccessful) throw IOException("$path failed: HTTP ${response.code}")
            Logger.d(TAG, "$path OK")
        }
    }
}
