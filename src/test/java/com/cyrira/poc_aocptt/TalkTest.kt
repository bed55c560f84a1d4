package com.cyrira.poc_aocptt

import android.media.AudioTrack
import com.cyrira.poc_aocptt.util.LedManager.State
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack

class TalkTest : RadioTest() {

    private fun floor() = StandInServer.state().getJSONObject("floors").optString("g1")
    /**
     * A fixed 700 ms pause: the condition is never true, so waitFor runs to its limit.
     */
    private fun settle() = radio.waitFor(700) { false }

    @Test
    fun pttTakesTheFloorAndSendsTheMicrophoneToTheGroup() {
        joinedRadio()
        // The g1 audio stream must be open before the press, or the microphone audio has nowhere
        // to go.
        assertTrue(radio.waitFor { opened("g1") == 1 })
        radio.press("ptt_start")
        assertTrue(waitReceived("ptt:request"))
        assertEquals(State.TX, led())
        assertTrue(radio.waitFor { floor() == radio.imei })
        assertTrue(radio.waitFor {
            // At least 3200 bytes, which is 100 ms at 16 kHz as OtherRadio sends it.
            StandInServer.state().getJSONObject("audioBytes").optInt("${radio.imei}:g1") >= 3200
        })
        radio.press("ptt_stop")
        assertTrue(waitReceived("ptt:release"))
        assertTrue(radio.waitFor { floor() == "" })
        assertEquals(State.IDLE, led())
    }

    @Test
    fun theFloorIsHandedBackOnceAfterDenialTimeoutAndALateGrant() {
        joinedRadio()
        // (a) denied: another radio holds the floor; the release of the button cancels the request once,
        // and the talker, paused under the press keytone, is heard again.
        val other = OtherRadio("860000000000002", "g1")
        // Collects the tracks that play the other radio's sounding 8 kHz audio; only one is
        // expected.
        val tracks = CopyOnWriteArraySet<AudioTrack>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, format ->
            if (format.sampleRate == 8000 && data.any { it != 0.toByte() }) tracks += track }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            other.takeFloor()
            assertTrue(radio.waitFor { floor() == "860000000000002" })
            other.talk()
            assertTrue(radio.waitFor { tracks.isNotEmpty() })
            radio.press("ptt_start")
            assertTrue(radio.waitFor { "ไม่สามารถพูดได้ มีคนกำลังพูดอยู่" in radio.spoken() })
            other.talk()
            // The same track plays again after the keytone pause caused by the denied press.
            assertTrue(radio.waitFor { tracks.single().playState == AudioTrack.PLAYSTATE_PLAYING })
            radio.press("ptt_stop")
            settle()
            assertEquals(1, received("ptt:release").size)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
            // Closing the other radio releases its floor, which the next step waits for.
            other.close()
        }
        assertTrue(radio.waitFor { floor() == "" })

        // (b) the server's talk timeout stops the radio; the later button release sends nothing more.
        StandInServer.post("/admin/config", JSONObject().put("pttTimeoutMs", 1500))
        try {
            // Counted first, as ptt_stop records from the earlier talk are already there.
            val stops = received("ptt_stop").size
            radio.press("ptt_start")
            assertTrue(waitReceived("ptt:request", 2))
            assertEquals(State.TX, led())
            assertTrue(radio.waitFor { received("ptt_stop").size > stops }) // microphone closed
            assertTrue(radio.waitFor { led() == State.IDLE })
            settle()
            // Counted after the timeout has settled, so the button release must add nothing.
            val releases = received("ptt:release").size
            radio.press("ptt_stop")
            settle()
            assertEquals(releases, received("ptt:release").size)
        } finally {
            StandInServer.post("/admin/config", JSONObject().put("pttTimeoutMs", 60000))
        }

        // (c) a grant that arrives with the button up is handed straight back.
        val releases = received("ptt:release").size
        emit("ptt:granted", JSONObject().put("groupId", "g1"))
        assertTrue(waitReceived("ptt:release", releases + 1))
    }
}
