/*
 * Checks the heartbeat: its battery and charging fields, the LED state derived from the battery
 * level, and the location that is also sent on every fifth beat. battery sets the battery state
 * before launch or before a direct sendHeartbeat call, and the LED is read straight after each
 * call.
 */
package com.cyrira.poc_aocptt

import android.location.Location
import android.location.LocationManager
import com.cyrira.poc_aocptt.util.LedManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HeartbeatTest : RadioTest() {

    @Test
    fun heartbeatReportsBatteryAndChargingAndShowsLowBattery() {
        newRadio()
        battery(15, charging = true)
        radio.launch()
        // The first heartbeat arrives on its own after launch.
        assertTrue(waitReceived("poc:heartbeat"))
        val beat = received("poc:heartbeat")[0].getJSONObject("data")
        assertEquals(15, beat.getInt("battery"))
        assertTrue(beat.getBoolean("isCharging"))
        assertTrue(radio.waitFor { led() == LedManager.State.LOW_BATTERY_BLINK })
    }

    @Test
    fun batteryLedThresholdsAndEveryFifthBeatReportsTheLocationToo() {
        newRadio()
        battery(50)
        // A known GPS fix is set before launch, so the location reports have coordinates to send.
        shadowOf(radio.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 13.75; longitude = 100.5 })
        radio.launch()
        assertTrue(waitReceived("location:update"))
        assertTrue(waitReceived("poc:heartbeat"))
        assertEquals(LedManager.State.IDLE, led())
        // Thresholds: 10 % gives a steady low-battery LED, 20 % a blinking one, and 21 % idle.
        for ((level, state) in listOf(10 to LedManager.State.LOW_BATTERY_STEADY,
                20 to LedManager.State.LOW_BATTERY_BLINK, 21 to LedManager.State.IDLE)) {
            battery(level)
            // The LED is read right after this call, so sendHeartbeat has to set it before
            // returning.
            radio.service.sendHeartbeat()
            assertEquals("battery $level", state, led())
        }
        // Before the fifth beat, no REST location report has been sent.
        assertTrue(received("/api/poc/location").isEmpty())
        radio.service.sendHeartbeat()
        assertTrue(waitReceived("/api/poc/location"))
        // Both the REST report and the last heartbeat carry the fix set above.
        assertEquals(100.5, received("/api/poc/location")[0].getJSONObject("data").getDouble("lng"), 0.0)
        assertEquals(13.75, received("poc:heartbeat").last().getJSONObject("data").getJSONObject("location").getDouble("lat"), 0.0)
    }
}
