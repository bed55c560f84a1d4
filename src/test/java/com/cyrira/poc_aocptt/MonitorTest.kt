/*
 * Checks monitor groups: each monitored group gets an audio stream of its own. The side1 button
 * moves the current group between the monitor and home roles, reopening its stream each time while
 * it stays audible.
 */
package com.cyrira.poc_aocptt

import org.junit.Assert.assertTrue
import org.junit.Test

class MonitorTest : RadioTest() {

    /** Whether the radio plays what another radio says on group. */
    private fun hears(group: String): Boolean = Played().use { played ->
        val other = OtherRadio("860000000000002", group)
        try {
            other.talk()
            // Passes once ten sounding frames have played, counted by a listener opened before the
            // other radio talks.
            radio.waitFor { played.frames.size >= 10 }
        } finally {
            other.close()
        }
    }

    @Test
    fun eachMonitorGroupIsHeardOnAStreamOfItsOwn() {
        joinedRadio()
        assertTrue(radio.waitFor { opened("g2") == 1 && opened("g3") == 1 })
        assertTrue(hears("g2"))
    }

    @Test
    fun side1TogglesTheCurrentGroupBetweenMonitorAndHome() {
        joinedRadio()
        fun roles() = received("/api/poc/group-role").map { it.getJSONObject("data") }
            .map { it.getString("groupId") + ":" + it.getString("role") }
        // Counted first, so the return to home must add exactly one join.
        val joins = received("voice:join").size
        assertTrue(radio.waitFor { opened("g1") == 1 })

        radio.press("side1_up")
        assertTrue(radio.waitFor { "เปิดมอนิเตอร์ กลุ่มหลัก" in radio.spoken() })
        assertTrue(radio.waitFor { roles() == listOf("g1:monitor") })
        assertTrue(waitReceived("voice:leave"))
        assertTrue(radio.waitFor { opened("g1") == 2 }) // the monitored group is still heard
        assertTrue(hears("g1"))

        radio.press("side1_up")
        assertTrue(radio.waitFor { roles() == listOf("g1:monitor", "g1:home") })
        assertTrue(waitReceived("voice:join", joins + 1))
        // g1's stream has now opened three times: at join, as monitor, and back as home.
        assertTrue(radio.waitFor { opened("g1") == 3 })
    }
}
