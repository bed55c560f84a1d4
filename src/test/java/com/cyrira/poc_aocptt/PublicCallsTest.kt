/*
 * Drives the running service's parts through their public calls: tones, playback, volume, speaker
 * mute and pause, the network-location check, the log file, and the LED states read back by led().
 * A second test checks that stopping closes all three group streams and turns the LEDs off. The
 * audio listeners are static on the shadow, so they are removed in finally.
 */
package com.cyrira.poc_aocptt

import android.location.LocationManager
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import com.cyrira.poc_aocptt.util.GpsManager
import com.cyrira.poc_aocptt.util.LedManager
import com.cyrira.poc_aocptt.util.Logger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer

/** The public calls of the app's classes still work inside the running app. */
class PublicCallsTest : RadioTest() {

    /** Robolectric's audio listeners hear only byte writes; this passes 16-bit writes on. */
    @Implements(AudioTrack::class)
    class ShortWrites : ShadowAudioTrack() {
        /**
         * Packs the shorts into little-endian bytes and forwards them to the byte path, so the
         * data listeners see them. The byte count is halved back into shorts: 80 shorts go out as
         * 160 bytes and report 80.
         */
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
                .apply { asShortBuffer().put(data, offset, size) }.array()
            return native_write_byte(bytes, 0, bytes.size, format, blocking) / 2
        }
    }

    @Test
    @Config(shadows = [ShortWrites::class])
    fun tonesVolumePlaybackLocationLogAndLeds() {
        joinedRadio()
        val played = CopyOnWriteArrayList<Triple<AudioTrack, Int, ByteArray>>()
        // Keeps each non-silent write with its track and sample rate. Silent buffers are dropped,
        // so only real sound counts.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, format ->
            if (data.any { it != 0.toByte() }) played += Triple(track, format.sampleRate, data) }
        val players = CopyOnWriteArrayList<MediaPlayer>()
        ShadowAudioTrack.addAudioDataListener(listener)
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        try {
            val tts = radio.service.ttsManager
            tts.playTone("ptt_start")
            // The start tone shows up as an 8000-byte write at 16 kHz, told apart from the 8 kHz
            // playback by its rate.
            assertTrue(radio.waitFor { played.any { it.second == 16000 && it.third.size == 8000 } })
            tts.playTone("emergency")
            assertTrue(players.any { shadowOf(it).sourceResId == R.raw.emergency_tone && it.isPlaying })
            val audio = radio.app.getSystemService(AudioManager::class.java)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0)
            tts.setVolume(0.5f)
            // 0.5 of index 15 is 7.5; the expected 7 shows that the fraction is rounded down.
            assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

            // The bytes cycle from 1 to 50, so none is zero and the silent-buffer filter cannot
            // drop the frame.
            val pcm = ByteArray(160) { (it % 50 + 1).toByte() }
            radio.service.audioStreamManager.enqueuePlayback(pcm)
            assertTrue(radio.waitFor { played.any { it.second == 8000 && it.third.contentEquals(pcm) } })
            // The track that played the 8 kHz frame is kept, to watch its play state through mute,
            // pause and resume.
            val track = played.first { it.second == 8000 }.first
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
            val stream = radio.service.audioStreamManager
            stream.setSpeakerMuted(true)
            assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.playState)
            // Unmuted, or resumed after a keytone's pause, the track plays the audio that goes on.
            for (resume in listOf({ stream.setSpeakerMuted(false) }, { stream.pausePlayback(); stream.resumePlayback() })) {
                resume()
                stream.enqueuePlayback(pcm)
                assertTrue(radio.waitFor { track.playState == AudioTrack.PLAYSTATE_PLAYING })
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
            ShadowMediaPlayer.setCreateListener(null)
        }

        // Both settings of the network provider are tried, so a check that always answered one way
        // would fail.
        for (enabled in listOf(false, true)) {
            shadowOf(radio.app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled)
            assertEquals(enabled, GpsManager(radio.app).isNetworkLocationEnabled())
        }

        Logger.i("PublicCallsTest", "บันทึกลงไฟล์")
        val log = File(Environment.getExternalStorageDirectory(), "aoc_poc.log")
        // Polled, since the line may land in the file after the call returns.
        assertTrue(radio.waitFor { "I/AOC-POC/PublicCallsTest: บันทึกลงไฟล์" in log.readText() })
        assertTrue("I/AOC-POC/PocService: PocService created" in log.readText())

        val leds = LedManager(radio.app)
        for (state in listOf(LedManager.State.RX, LedManager.State.TX, LedManager.State.ERROR)) {
            leds.setState(state)
            // The main looper is idled so the queued LED work runs before each state is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(state, led())
        }
        // A request is weighed after those queued before it: ERROR behind TX still ends in ERROR.
        leds.setState(LedManager.State.TX)
        leds.setState(LedManager.State.ERROR)
        assertEquals(LedManager.State.ERROR, led())
        leds.release()
    }

    @Test
    fun shutdownLeavesTheServerAndTurnsTheLedsOff() {
        joinedRadio()
        // All three group streams, g1 as home plus the g2 and g3 monitors, must be open before
        // stop, so each one can be seen closing.
        assertTrue(radio.waitFor { received("open").size == 3 })
        assertEquals(LedManager.State.IDLE, led())
        radio.stop()
        assertTrue(radio.waitFor { received("close").map { it.getJSONObject("data")["groupId"] }.toSet() == setOf("g1", "g2", "g3") })
        assertEquals(LedManager.State.OFF, led())
    }
}
