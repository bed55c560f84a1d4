/*
 * Checks the launch: the permissions MainActivity asks for, that no service starts before they are
 * granted, the foreground notification's title and the first screen, and that one denied
 * permission starts no service.
 */
package com.cyrira.poc_aocptt

import android.Manifest
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : RadioTest() {

    @Test
    fun launcherAsksPermissionsStartsForegroundServiceAndShowsItsUpdates() {
        newRadio()
        // Nothing is granted yet, so the activity asks for all three permissions and starts no
        // service.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS),
            asked.requestedPermissions.toList()
        )
        assertNull(shadowOf(radio.app).peekNextStartedService())
        // Destroyed before radio.launch builds its own activity.
        activity.destroy()

        radio.launch()
        assertTrue(radio.joined())
        assertEquals("AOC POC", shadowOf(radio.service).lastForegroundNotification.extras.getString("android.title"))
        // The screen's lines are status, group and connection, then the device name, which starts
        // with R-.
        assertTrue(radio.screen(), radio.screen().startsWith("เชื่อมต่อแล้ว\nกลุ่มหลัก\nพร้อมใช้งาน\nR-"))
    }

    @Test
    fun deniedPermissionStartsNoService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val asked = shadowOf(activity.get()).lastRequestedPermission
        // The second result, ACCESS_FINE_LOCATION, is denied.
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        // The denied result must leave no service start request on the application.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }
}
