/*
 * Receives one group's audio over a WebSocket and plays it, without sending anything back. connect
 * opens the socket; binary frames go to play, which feeds a mono 16-bit 8 kHz AudioTrack created
 * on the first frame, while JSON text frames of type ptt_start pass the speaker's name to
 * onSpeaker. play and disconnect synchronize on the instance, and disconnect clears the socket
 * field, so frames arriving later are dropped instead of reaching the released track.
 */
package com.cyrira.poc_aocptt.network

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.cyrira.poc_aocptt.util.Logger
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Listens to one monitor group's audio WebSocket and plays its 8 kHz PCM on a track of its own.
 * It never transmits.
 */
class MonitorAudioReceiver(
    private val context: Context,
    private val groupId: String,
    private val groupName: String,
    private val token: String,
    private val onSpeaker: (String) -> Unit
) {

    companion object {
        private const val TAG = "MonitorAudioReceiver"
        private const val SAMPLE_RATE = 8000
    }

    private val client = Tls12SocketFactory.enableTls12(OkHttpClient.Builder(), context)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private var webSocket: WebSocket? = null
    private var audioTrack: AudioTrack? = null

    fun connect() {
        // The token travels in the query string; the log line below cuts the URL at "?token=" so
        // the token is not logged.
        val wsUrl = "${ApiClient.serverUrl(context)}/audio/$groupId?token=$token"
            .replace("https://", "wss://")
        Logger.i(TAG, "Monitoring \"$groupName\": ${wsUrl.substringBefore("?token=")}")
        webSocket = client.newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                play(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not valid JSON is silently ignored.
                val msg = try { JSONObject(text) } catch (e: Exception) { return }
                if (msg.optString("type") == "ptt_start") {
                    // A missing speakerName gives an empty string.
                    onSpeaker(msg.optString("speakerName", ""))
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.e(TAG, "Monitor \"$groupName\" error: ${t.message}")
            }
        })
    }

    @Synchronized
    private fun play(pcm: ByteArray) {
        // A null socket means disconnect has run or connect has not, so the frame is discarded.
        if (webSocket == null) return
        // The buffer floor of 3200 bytes, at 8000 Hz with two bytes per mono sample, is 1600
        // samples, or 200 ms.
        val track = audioTrack ?: AudioTrack(
            AudioManager.STREAM_MUSIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200),
            AudioTrack.MODE_STREAM
        ).also {
            it.play()
            audioTrack = it
        }
        track.write(pcm, 0, pcm.size)
    }

    @Synchronized
    fun disconnect() {
        // 1000 is the WebSocket normal-closure code; nulling the field under the lock keeps play
        // from writing after the release below.
        webSocket?.close(1000, "Monitor closed")
        webSocket = null
        audioTrack?.release()
        audioTrack = null
    }
}
