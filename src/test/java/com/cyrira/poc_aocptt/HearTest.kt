package com.cyrira.poc_aocptt

import android.media.AudioFormat
import android.media.AudioTrack
import com.cyrira.poc_aocptt.util.LedManager.State
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack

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
                assertEquals(setOf(160), played.frames.map { it.size }.toSet())
            } finally {
                other.close()
            }
        }
        assertTrue(radio.waitFor { led() == State.IDLE })
    }

    @Test
    fun aDroppedAudioStreamReopensByItself() {
        joinedRadio()
        assertTrue(radio.waitFor { opened("g1") == 1 })
        StandInServer.post("/admin/disconnect", JSONObject().put("imei", radio.imei).put("only", "audio"))
        assertTrue(radio.waitFor { opened("g1") == 2 })
    }
}
