package com.cyrira.poc_aocptt

import android.os.Environment
import android.provider.Settings
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A newer build on the server is announced and installed when the app starts. */
class OtaTest : RadioTest() {

    /**
     * The apk body is 4096 bytes, each one its index cut to a byte, sent as Base64.
     */
    private fun serve(versionCode: Int) = StandInServer.post("/admin/ota", JSONObject().put("versionCode", versionCode)
        .put("apk", Base64.getEncoder().encodeToString(ByteArray(4096) { it.toByte() })))
    private fun start(installs: Boolean) = newRadio().apply {
        // The permission is set before launch, since the update check runs as the app starts.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(installs)
        launch()
    }
    private fun sessions() = radio.app.packageManager.packageInstaller.mySessions
    private val announced get() = "พบเวอร์ชันใหม่ กำลังอัพเดท" in radio.spoken()
    private fun nothingInstalled() = assertTrue(radio.spoken().toString(), !announced && sessions().isEmpty())
    /**
     * Takes started activities off the queue until one opens this app's unknown-sources settings.
     */
    private fun openedSettings() = generateSequence { shadowOf(radio.app).nextStartedActivity }.any {
        it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES && it.dataString == "package:com.cyrira.poc_aocptt" }

    @Test
    fun newerBuildIsAnnouncedAndHandedToThePackageInstaller() {
        serve(2)
        try {
            start(installs = true)
            assertTrue(radio.waitFor { shadowOf(radio.app).broadcastIntents.any { it.action == "com.cyrira.poc_aocptt.OTA_INSTALL" } })
            assertTrue(radio.spoken().toString(), announced)
            assertEquals(1, sessions().size)
        } finally {
            serve(0)
        }
    }

    @Test
    fun withoutInstallPermissionItOpensTheSettingsScreenAndNoUpdateWhenNotNewer() {
        try {
            serve(1)
            start(installs = true)
            val log = File(Environment.getExternalStorageDirectory(), "aoc_poc.log")
            // Server and installed version are both 1, so the check only logs this line and goes
            // no further.
            assertTrue(radio.waitFor { "OTA check: server=1 installed=1" in log.readText() })
            assertFalse(openedSettings())
            nothingInstalled()
            radio.stop()

            serve(2)
            start(installs = false)
            assertTrue(radio.waitFor { openedSettings() })
            assertTrue(radio.joined())
            nothingInstalled()
        } finally {
            serve(0)
        }
    }
}
