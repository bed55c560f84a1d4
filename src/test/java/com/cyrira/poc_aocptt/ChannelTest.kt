/*
 * Checks channel selection on a joined radio by sending button and knob events, then comparing
 * what the radio speaks with the messages the server recorded. say presses an event, waits for new
 * speech and returns it joined by " | ". joins lists the group ids of the voice:join messages in
 * order. The tests expect the groups g1, g2 and g3, with g1 joined first.
 */
package com.cyrira.poc_aocptt

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChannelTest : RadioTest() {

    /** Presses a button and returns what the radio says in answer ("" when it says nothing). */
    private fun say(event: String, debounce: Boolean = false): String {
        // Only speech after this count is returned, so earlier announcements do not leak into the
        // answer.
        val before = radio.spoken().size
        radio.press(event)
        // A fixed pause, so an event that says nothing still gets time to act before the result is
        // read.
        Thread.sleep(300)
        // Moves the main looper's clock 400 ms ahead so a delayed task, such as a knob debounce,
        // can run.
        if (debounce) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // When nothing new is spoken, this waits the full 2 s and say returns an empty string.
        radio.waitFor(2_000) { radio.spoken().size > before }
        return radio.spoken().drop(before).joinToString(" | ")
    }

    private fun joins() = received("voice:join").map { it.getJSONObject("data").getString("groupId") }

    @Test
    fun joinOpensAudioAndMonitorsAndAnnouncesEachGroupOnce() {
        joinedRadio()
        assertEquals(listOf("g1"), joins())
        // Audio streams open for all three groups: the joined one and the two monitored ones.
        assertTrue(radio.waitFor {
            received("open").map { it.getJSONObject("data").getString("groupId") }.toSet() == setOf("g1", "g2", "g3")
        })
        assertEquals("เลือกกลุ่ม กลุ่มหลัก", say("jog_select"))
        // Choosing the current group again with the jog sends a second join, but the join
        // announcement appears only once.
        assertTrue(radio.waitFor { joins().size == 2 })
        assertEquals(1, radio.spoken().count { it == "เข้ากลุ่ม กลุ่มหลัก" })
    }

    @Test
    fun knobSelectsTheLastChannelAfterTheDebounceAndPromotesItToHome() {
        joinedRadio()
        // channel_1 and then channel_2 inside the debounce window: only the last one, the third
        // channel, is announced and joined.
        radio.press("knob_channel_1")
        say("knob_channel_2", debounce = true)
        assertTrue(radio.waitFor { radio.spoken().last() == "เข้ากลุ่ม ซ่อมบำรุง" })
        assertEquals(listOf("เข้ากลุ่ม กลุ่มหลัก", "ช่อง 3 ซ่อมบำรุง", "เข้ากลุ่ม ซ่อมบำรุง"), radio.spoken())
        assertEquals(listOf("g1", "g3"), joins())
        // A knob selection also makes the channel the home group on the server, which is checked
        // through the admin state.
        assertTrue(radio.waitFor { received("/api/poc/home-group").isNotEmpty() })
        val device = StandInServer.state().getJSONArray("devices").let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("imei") == radio.imei }
        }
        assertEquals("g3", device.getString("homeGroup"))
        // The other groups are shown as monitored, and the selected group carries the marker.
        assertTrue(radio.screen(), radio.screen().contains("  CH1 กลุ่มหลัก (มอนิเตอร์)\n  CH2 รักษาความปลอดภัย (มอนิเตอร์)\n▶ CH3 ซ่อมบำรุง\n"))
    }

    @Test
    fun knobStopsAtBothEndsAndAnnouncesEmptyChannelsWhileTheJogWraps() {
        joinedRadio()
        // At the first channel, knob_left stays where it is and says so.
        assertEquals("ช่อง 1 กลุ่มหลัก กลุ่มแรก", say("knob_left"))
        // The jog wraps around: up from g1 reaches the last group, and down comes back to g1.
        assertEquals("ซ่อมบำรุง", say("jog_up"))
        assertEquals("กลุ่มหลัก", say("jog_down"))
        // An unknown channel event is ignored, so nothing is spoken.
        assertEquals("", say("knob_channel_x"))
        assertEquals("ช่อง 6 ว่าง ไม่มีกลุ่ม", say("knob_channel_5"))
        // Moving to an empty channel closes g1's audio stream.
        assertTrue(radio.waitFor { received("close").any { it.getJSONObject("data").getString("groupId") == "g1" } })
        // knob_right moves from channel 6 to channel 7, which is also empty.
        assertEquals("ช่อง 7 ว่าง ไม่มีกลุ่ม", say("knob_right"))
        assertTrue(radio.screen(), radio.screen().startsWith("เชื่อมต่อแล้ว\nCH6 ว่าง\nไม่มีกลุ่ม"))
    }
}
