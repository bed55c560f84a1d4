/*
 * Checks registration: a known radio shows its names and channels and joins its home group, and an
 * unknown one gives up after five pending answers until the network returns. An offline one
 * retries every 30 s, and the starting channel comes from a pending knob event, then the hardware
 * knob, then the saved position. The service-level tests run registration on virtual time.
 */
package com.cyrira.poc_aocptt

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import com.cyrira.poc_aocptt.util.LedManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationTest : RadioTest() {

    @Test
    fun registeredRadioShowsItsNamesAndChannelsAndJoinsItsHomeGroup() {
        joinedRadio()
        val screen = radio.screen()
        assertTrue(screen, screen.contains("R-${radio.imei.takeLast(4)}\nผู้ทดสอบ\n▶ CH1 กลุ่มหลัก\n" +
            "  CH2 รักษาความปลอดภัย (มอนิเตอร์)\n  CH3 ซ่อมบำรุง (มอนิเตอร์)\n  CH4 ว่าง"))
        assertEquals("g1", received("voice:join")[0].getJSONObject("data").getString("groupId"))
    }

    @Test
    fun unknownRadioRegistersThenStopsAfterFivePendingAnswersUntilTheNetworkComesBack() {
        radio = RadioHost("99" + System.nanoTime()).also { it.useStandIn() }
        val service = createdService()
        virtualTime {
            service.registerDevice()
            // Five auth calls with 30 s between them: four waits of 30 000 ms make 120 000.
            assertEquals(120_000L, testScheduler.currentTime)
        }
        assertEquals(5, received("/api/poc/auth").size)
        assertEquals(1, received("/api/poc/register").size)
        assertEquals("กดเพื่อตรวจสอบสถานะอีกครั้ง", lastUi().getString("connection"))
        assertEquals(LedManager.State.ERROR, led())

        device(radio.imei, "approved", "g2", listOf())
        // The connectivity broadcast alone restarts registration after the approval.
        radio.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(radio.joined())
        assertEquals("เข้ากลุ่ม รักษาความปลอดภัย", radio.spoken().last())
    }

    @Test
    fun offlineRegistrationRetriesEveryThirtySecondsUntilTheServerAnswers() {
        newRadio().useStandIn("http://127.0.0.1:9")
        val service = createdService()
        virtualTime {
            val registration = launch { service.registerDevice() }
            advanceTimeBy(60_001)
            assertEquals("เช็คสัญญาณอินเทอร์เน็ต", lastUi().getString("status"))
            // Failures at 0, 30 000 and 60 000 ms give three errors by 60 001.
            assertEquals(3, service.networkErrorCount)
            radio.useStandIn()
            registration.join()
            assertEquals(90_000L, testScheduler.currentTime)
        }
        assertEquals(1, received("/api/poc/auth").size)
        assertTrue(radio.waitFor { received("voice:join").isNotEmpty() })
    }

    @Test
    fun startingChannelIsThePendingKnobThenTheHardwareKnobThenTheSavedOne() {
        newRadio()
        val service = createdService()
        fun register(): Int {
            virtualTime { service.registerDevice() }
            // Disconnected so that each call to register() starts without a live socket.
            service.socketManager.disconnect()
            return service.currentGroupIndex
        }
        val prefs = radio.app.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE)
        Settings.System.putInt(radio.app.contentResolver, "knob_position", 2)
        service.handlePocEvent("knob_channel_0")
        // The pending knob event wins over the hardware setting.
        assertEquals(0, register())
        // The knob event is used only once, so the hardware value 2 now decides.
        assertEquals(1, register())
        Settings.System.putInt(radio.app.contentResolver, "knob_position", 0)
        prefs.edit().putInt("last_knob_position", 2).apply()
        assertEquals(2, register())
        assertEquals(2, prefs.getInt("last_knob_position", -1))
    }
}
