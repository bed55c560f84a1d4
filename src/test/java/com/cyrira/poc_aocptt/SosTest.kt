/*
 * Checks the SOS key: holding side2 for 1.5 s sends an emergency over both the socket and the REST
 * API, while a 1 s press only speaks a hint. A hold sends one emergency and does not toggle
 * monitor.
 */
package com.cyrira.poc_aocptt

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SosTest : RadioTest() {

    private fun hold(ms: Long) {
        radio.press("side2_down")
        // A real sleep lets the press reach the service before the main looper's virtual time is
        // moved ms ahead.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun holdingSideTwoSendsSosOverSocketAndApi() {
        joinedRadio()
        hold(1_500)
        assertTrue(waitReceived("poc:emergency") && waitReceived("/api/poc/emergency"))
        assertEquals(radio.imei, received("poc:emergency")[0].getJSONObject("data").getString("imei"))
        assertTrue(radio.spoken().contains("ส่งสัญญาณฉุกเฉิน"))
    }

    @Test
    fun shortPressOnlySpeaksTheHintAndAnSosHoldDoesNotToggleMonitor() {
        joinedRadio()
        hold(1_000)
        radio.press("side2_up")
        assertTrue(radio.waitFor { radio.spoken().last() == "กดค้างเพื่อส่ง SOS" })
        hold(1_500)
        radio.press("voice_longpress")
        radio.press("side2_up")
        assertTrue(waitReceived("poc:emergency"))
        Thread.sleep(300)
        assertEquals(1, received("poc:emergency").size)
        // The hint was spoken once, for the short press; the SOS hold added none.
        assertEquals(1, radio.spoken().count { it == "กดค้างเพื่อส่ง SOS" })
        assertFalse(radio.spoken().any { it.startsWith("เปิดมอนิเตอร์") })
    }
}
