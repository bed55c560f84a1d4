/*
 * Checks socket loss and recovery: a dropped or unreachable socket lights the error LED. The radio
 * then reconnects, rejoins its group and resumes heartbeats, and does so at once when the network
 * comes back.
 */
package com.cyrira.poc_aocptt

import android.content.Intent
import android.net.ConnectivityManager
import com.cyrira.poc_aocptt.util.LedManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SocketTest : RadioTest() {

    private fun dropSocket() {
        // Only the socket is cut. The wait for Reconnecting makes sure the radio has noticed
        // before the test goes on.
        StandInServer.post("/admin/disconnect", JSONObject().put("imei", radio.imei).put("only", "socket"))
        assertTrue(radio.waitFor { radio.screen().contains("Reconnecting") })
    }

    @Test
    fun droppedSocketLightsTheErrorLedThenReconnectsRejoinsAndBeatsAgain() {
        joinedRadio()
        assertTrue(waitReceived("poc:heartbeat"))
        dropSocket()
        assertEquals(LedManager.State.ERROR, led())
        assertTrue(radio.waitFor(15_000) { received("voice:join").size == 2 && received("poc:heartbeat").size == 2 })
    }

    @Test
    fun socketErrorLightsTheErrorLed() {
        newRadio().useStandIn()
        // Saved before launch, so the app's first socket connection goes to an address where no
        // server answers.
        radio.app.getSharedPreferences("poc_prefs", 0).edit().putString("socket_url", "http://127.0.0.1:9").apply()
        radio.launch()
        assertTrue(radio.waitFor { radio.screen().contains("Setting up") })
        assertTrue(radio.waitFor { led() == LedManager.State.ERROR })
    }

    @Test
    fun restoredNetworkReconnectsTheSocketAtOnce() {
        joinedRadio()
        dropSocket()
        val dropped = System.nanoTime()
        radio.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(radio.waitFor { received("voice:join").size == 2 })
        // Measured in real time: the rejoin must follow the broadcast within 4 000 ms.
        assertTrue((System.nanoTime() - dropped) / 1_000_000 < 4_000)
    }
}
