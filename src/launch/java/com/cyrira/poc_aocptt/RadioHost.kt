package com.cyrira.poc_aocptt

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import android.widget.TextView
import com.cyrira.poc_aocptt.service.PocService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Plays the Android host's part for one radio under Robolectric: the phone's IMEI, the user's
 * taps on the permission dialog, the system starting the service that MainActivity asks for, the
 * text-to-speech engine's onInit and the radio's buttons. The app itself does the rest.
 */
class RadioHost(val imei: String) {

    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    lateinit var serviceController: ServiceController<PocService>
    val service: PocService get() = serviceController.get()
    val tts: TextToSpeech get() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /** Points the app's server settings at the stand-in, as its operator would. */
    fun useStandIn(serverUrl: String = StandInServer.url) {
        app.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", serverUrl).putString("socket_url", serverUrl).apply()
    }

    /** Launches MainActivity, allows its permission request and starts the service it asked for. */
    fun launch(): RadioHost {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei(imei)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked = shadowOf(activity.get()).lastRequestedPermission
        if (asked != null) {
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            activity.get().onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size)
            )
        }
        val started: Intent = shadowOf(app).nextStartedService ?: error("MainActivity started no service")
        serviceController = Robolectric.buildService(PocService::class.java, started).create()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        serviceController.startCommand(0, 1)
        return this
    }

    /** A radio button or knob event, as the device broadcasts it. */
    fun press(event: String) {
        app.sendBroadcast(Intent("com.cyrira.poc_aocptt.POC_EVENT").putExtra("event", event))
    }

    fun spoken(): List<String> = shadowOf(tts).spokenTextList

    fun screen(): String = listOf(R.id.statusText, R.id.groupText, R.id.connectionText,
        R.id.deviceNameText, R.id.userNameText, R.id.channelsText)
        .joinToString("\n") { activity.get().findViewById<TextView>(it).text }

    /** Runs the main looper in a short sleep loop until the condition holds. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** True once the radio has announced that it joined a group. */
    fun joined(): Boolean = waitFor(20_000) { spoken().any { it.startsWith("เข้ากลุ่ม") } }

    private var stopped = false

    fun stop() {
        if (stopped) return
        stopped = true
        if (::serviceController.isInitialized) serviceController.destroy()
        if (::activity.isInitialized) activity.destroy()
    }
}
