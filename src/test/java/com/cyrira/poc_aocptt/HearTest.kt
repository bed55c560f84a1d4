/*
 * Checks the receive path: another radio's speech in the joined group is played and shown as RX on
 * the LED, and a dropped audio stream reconnects without help.
 */
package com.cyrira.poc_aocptt

import com.cyrira.poc_aocptt.util.LedManager.State
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HearTest : RadioTest() {

    @Test
    fun anotherRadioOfTheGroupIsPlayedAndShownAsRx() {
        joinedRadio()
        assertTrue(radio.waitFor { opened("g1") == 1 })
        val other = OtherRadio("860000000000002", "g1")
        Played().use { played ->
            try {
                other.takeFloor()
                assertTrue(radio.waitFor { led() == State.RX })
                other.talk() // 100 ms at 16 kHz: ten 160-byte frames at 8 kHz
                assertTrue(radio.waitFor { played.frames.size >= 10 })
                // Every played frame is 160 bytes, matching the 8 kHz framing noted above.
                assertEquals(setOf(160), played.frames.map { it.size }.toSet())
            } finally {
                // The other radio is closed even when an assertion fails, so it does not linger
                // into later tests.
                other.close()
            }
        }
        // Once the other radio has closed, the LED returns to IDLE.
        assertTrue(radio.waitFor { led() == State.IDLE })
    }

    @Test
    fun aDroppedAudioStreamReopensByItself() {
        joinedRadio()
        assertTrue(radio.waitFor { opened("g1") == 1 })
        // Cuts only this radio's audio connection on the server side; the radio then has to open
        // g1 a second time.
        StandInServer.post("/admin/disconnect", JSONObject().put("imei", radio.imei).put("only", "audio"))
        assertTrue(radio.waitFor { opened("g1") == 2 })
    }
}
