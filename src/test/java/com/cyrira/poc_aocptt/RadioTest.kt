package com.cyrira.poc_aocptt

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.BatteryManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import com.cyrira.poc_aocptt.service.PocService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import com.cyrira.poc_aocptt.util.LedManager

/** Each test gets a radio of its own on the one stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class RadioTest {

    lateinit var radio: RadioHost

    @Before
    fun radioHardware() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        // The microphone delivers real-time 16 kHz audio: a read takes as long as its samples last.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(size / 32L)
                    for (i in offset until offset + size) data[i] = (i * 37).toByte()
                    return size
                }
            }
        }
    }

    @After
    fun stopRadio() {
        if (::radio.isInitialized) radio.stop()
    }

    /** A new device on the stand-in server, pointed at it; the app is not started yet. */
    fun newRadio(): RadioHost {
        val imei = "35" + nextImei.incrementAndGet()
        device(imei, "approved", "g1", listOf("g2", "g3"))
        radio = RadioHost(imei).also { it.useStandIn() }
        return radio
    }

    fun device(imei: String, status: String, home: String, monitors: List<String>) {
        StandInServer.post("/admin/devices", JSONObject().put("imei", imei).put("name", "R-${imei.takeLast(4)}")
            .put("displayName", "ผู้ทดสอบ").put("status", status).put("homeGroup", home)
            .put("monitorGroups", JSONArray(monitors)))
    }

    /** Starts the app and waits until it has joined its home group. */
    fun joinedRadio(): RadioHost {
        newRadio().launch()
        check(radio.joined()) { "not joined: ${radio.screen()}" }
        return radio
    }

    /** PocService created as the system creates it, without its start command. */
    fun createdService(): PocService {
        shadowOf(radio.app.getSystemService(TelephonyManager::class.java)).setImei(radio.imei)
        radio.serviceController = Robolectric.buildService(PocService::class.java).create()
        shadowOf(radio.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return radio.service
    }

    /** Runs the service's coroutines on virtual time, so its 30 s waits pass at once. */
    fun virtualTime(block: suspend TestScope.() -> Unit) {
        val main = StandardTestDispatcher()
        Dispatchers.setMain(main)
        try {
            runTest(main) { block() }
        } finally {
            Dispatchers.resetMain()
        }
    }

    /** The extras of the last screen update the service sent. */
    fun lastUi(): Bundle = shadowOf(radio.app).broadcastIntents.last { it.action == PocService.ACTION_UI_UPDATE }.extras!!

    /** What this radio sent to the stand-in (socket events, REST paths, audio frames), in order. */
    fun received(name: String): List<JSONObject> {
        val events = StandInServer.state().getJSONArray("events")
        return (0 until events.length()).map { events.getJSONObject(it) }
            .filter { it.optString("imei") == radio.imei && it.getString("name") == name }
    }

    fun waitReceived(name: String, count: Int = 1) = radio.waitFor { received(name).size >= count }

    fun emit(event: String, data: JSONObject? = null) {
        StandInServer.post("/admin/emit", JSONObject().put("imei", radio.imei).put("event", event)
            .apply { if (data != null) put("data", data) })
    }

    fun battery(level: Int, charging: Boolean = false) {
        radio.app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, if (charging) BatteryManager.BATTERY_STATUS_CHARGING
                else BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    /** The LED state that the radio's LED broadcasts show, told apart by which LEDs are lit and how fast they blink. */
    fun led(): LedManager.State {
        val looper = shadowOf(Looper.getMainLooper())
        fun lit(): Pair<Boolean, Boolean> {
            val actions = shadowOf(radio.app).broadcastIntents.mapNotNull { it.action }
            return (actions.lastOrNull { it.startsWith("com.dfl.redled") } == "com.dfl.redled.on") to
                (actions.lastOrNull { it.startsWith("com.dfl.greenled") } == "com.dfl.greenled.on")
        }
        fun msUntilChange(): Int? {
            val from = lit()
            for (step in 1..22) {
                looper.idleFor(Duration.ofMillis(50))
                if (lit() != from) return step * 50 / 100 * 100
            }
            return null
        }
        looper.idle()
        val steady = lit()
        if (msUntilChange() == null) return when (steady) {
            false to true -> LedManager.State.IDLE
            true to false -> LedManager.State.RX
            true to true -> LedManager.State.LOW_BATTERY_STEADY
            else -> LedManager.State.OFF
        }
        val period = msUntilChange()
        if (lit().first != lit().second || steady.first != steady.second) return LedManager.State.TX
        return when (period) {
            300 -> LedManager.State.CONNECTING
            500 -> LedManager.State.LOW_BATTERY_BLINK
            else -> LedManager.State.ERROR
        }
    }

    /** Another radio of the group, talking through the stand-in as the app would. */
    class OtherRadio(imei: String, private val group: String) {
        private val token = StandInServer.post("/api/poc/auth", JSONObject().put("imei", imei))
            .getJSONObject("data").getString("token")
        private val socket: Socket = IO.socket(URI(StandInServer.url), IO.Options().apply {
            forceNew = true
            transports = arrayOf("websocket")
            query = "token=$token"
        }).connect()
        private val audio: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url("${StandInServer.url}/audio/$group?token=$token").build(),
            object : WebSocketListener() {})

        init {
            socket.emit("voice:join", JSONObject().put("groupId", group))
        }

        fun takeFloor() = socket.emit("ptt:request", JSONObject())

        /** ptt_start and 100 ms of 16 kHz audio. */
        fun talk() {
            audio.send("""{"type":"ptt_start"}""")
            audio.send(ByteArray(3200) { (it % 50).toByte() }.toByteString())
        }

        fun close() {
            socket.emit("ptt:release", JSONObject())
            audio.close(1000, null)
            socket.disconnect()
        }
    }

    companion object {
        private val nextImei = AtomicLong(System.currentTimeMillis() % 10_000_000_000_000L)
    }
}

/** The sounding (non-silent) 8 kHz buffers that any AudioTrack plays while it is open. */
class Played : ShadowAudioTrack.OnAudioDataWrittenListener, AutoCloseable {
    val frames = CopyOnWriteArrayList<ByteArray>()
    init { ShadowAudioTrack.addAudioDataListener(this) }
    override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
        if (format.sampleRate == 8000 && data.any { it != 0.toByte() }) frames += data
    }
    override fun close() = ShadowAudioTrack.removeAudioDataListener(this)
}

/** How many audio WebSockets this radio has opened to group. */
fun RadioTest.opened(group: String) =
    received("open").count { it.getJSONObject("data").getString("groupId") == group }
