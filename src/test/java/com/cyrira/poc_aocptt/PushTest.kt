package com.cyrira.poc_aocptt

import android.media.AudioManager
import android.os.Looper
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** What the server pushes is spoken, shown and applied. */
class PushTest : RadioTest() {

    private val names = mapOf("g1" to "กลุ่มหลัก", "g2" to "รักษาความปลอดภัย", "g3" to "ซ่อมบำรุง")
    private fun group(id: String) = JSONObject().put("id", id).put("name", names[id])
    private fun groups(home: String, vararg monitors: String) =
        JSONObject().put("homeGroup", group(home)).put("monitorGroups", JSONArray(monitors.map(::group)))
    private fun command(name: String) = JSONObject().put("command", name)
    private fun volume(v: Int) = JSONObject().put("volume", v)
    private fun music() = radio.app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC)
    /**
     * Idles the main looper once the text is heard, so screen updates posted with it are drawn
     * before the screen is read.
     */
    private fun spoke(text: String) = radio.waitFor { text in radio.spoken() }.also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun serverPushesAreSpokenShownAndApplied() {
        joinedRadio()
        emit("group:message", JSONObject().put("message", "ประชุมสิบโมง"))
        emit("admin:command", command("changeGroup").put("groupId", "g3"))
        emit("admin:command", command("speak").put("text", "ทดสอบเสียง"))
        emit("admin:command", command("restart"))
        emit("poc:group_updated", JSONObject().put("groupId", "g2").put("name", "ลาดตระเวน"))
        emit("poc:settings_changed", JSONObject().put("settings", volume(80)))

        assertTrue(spoke("ตั้งค่าอุปกรณ์ถูกอัพเดท"))
        assertTrue(radio.spoken().toString(), radio.spoken()
            .containsAll(listOf("ประชุมสิบโมง", "เปลี่ยนกลุ่มเป็น ซ่อมบำรุง", "ทดสอบเสียง", "กำลังรีสตาร์ท")))
        assertTrue(radio.waitFor { received("voice:join").any { it.getJSONObject("data")["groupId"] == "g3" } })
        assertTrue(radio.screen(), "CH2 ลาดตระเวน" in radio.screen())
        // Admin volume 80, scaled onto the stream's 0 to 15 range, gives 12.
        assertEquals(12, music())
    }

    @Test
    fun ownHomeGroupEchoIsIgnoredWhileOtherChangesRebuildTheChannels() {
        joinedRadio()
        radio.press("knob_channel_1")
        // Past the 400 ms debounce the channel is promoted; the stand-in emits its echo as it takes the request.
        assertTrue(radio.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            received("/api/poc/home-group").any { it.getJSONObject("data")["groupId"] == "g2" }
        })
        // Names g2 as home, the change the radio itself just asked for, so its announcement must
        // not be spoken. The message after it serves as a marker that the echo has had its turn.
        emit("poc:monitor_groups_changed", groups("g2", "g1", "g3"))
        emit("group:message", JSONObject().put("message", "รับทราบ"))
        assertTrue(spoke("รับทราบ"))
        assertFalse(radio.spoken().toString(), radio.spoken().any { it.startsWith("กลุ่มหลัก") })
        // The channels keep their order and only the roles follow, with the cursor on the promoted
        // CH2.
        assertTrue(radio.screen(), "  CH1 กลุ่มหลัก (มอนิเตอร์)\n▶ CH2 รักษาความปลอดภัย\n  CH3 ซ่อมบำรุง (มอนิเตอร์)\n" in radio.screen())

        emit("poc:monitor_groups_changed", groups("g2", "g1"))
        // A real monitor change rebuilds the list, home first and then the monitors, leaving CH3
        // empty; the cursor stays on CH2.
        assertTrue(radio.screen(), radio.waitFor { "  CH1 รักษาความปลอดภัย\n▶ CH2 กลุ่มหลัก (มอนิเตอร์)\n  CH3 ว่าง\n" in radio.screen() })
        emit("poc:home_group_changed", groups("g3", "g1", "g2"))
        assertTrue(spoke("กลุ่มหลัก ซ่อมบำรุง"))
        assertTrue(radio.screen(), "  CH1 ซ่อมบำรุง\n▶ CH2 กลุ่มหลัก (มอนิเตอร์)\n  CH3 รักษาความปลอดภัย (มอนิเตอร์)\n" in radio.screen())
    }

    @Test
    fun adminVolumeMapsOntoTheMusicStreamClampedAtBothEnds() {
        joinedRadio()
        // 150 clamps to the top index 15, 50 scales to 7 (7.5 rounded down), and -10 clamps to 0.
        // The volume is read either nested under settings or bare.
        for ((data, expected) in listOf(JSONObject().put("settings", volume(150)) to 15, volume(50) to 7,
                JSONObject().put("settings", volume(-10)) to 0)) {
            emit("poc:settings_changed", data)
            assertTrue("$data -> ${music()}", radio.waitFor { music() == expected })
        }
    }

    @Test
    fun harmlessMistakesInPushesChangeNothing() {
        joinedRadio()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = radio.screen()
        val spoken = radio.spoken().size
        emit("group:message", JSONObject().put("message", ""))
        emit("admin:command", command("selfDestruct"))
        emit("admin:command", command("changeGroup").put("groupId", "g9"))
        emit("poc:group_updated", JSONObject().put("groupId", "g9").put("name", "ผี"))
        // The marker message. Since it is the only new speech, the four mistaken pushes before it
        // said nothing.
        emit("group:message", JSONObject().put("message", "จบ"))
        assertTrue(spoke("จบ"))
        assertEquals(listOf("จบ"), radio.spoken().drop(spoken))
        assertEquals(screen, radio.screen())
        // There is still only the join made at start, so the unknown group g9 caused no join.
        assertEquals(1, received("voice:join").size)
    }
}
