package com.cyrira.poc_aocptt

import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LocationTest : RadioTest() {

    @Test
    fun gpsFixesReachTheServer() {
        joinedRadio()
        val locations = shadowOf(radio.app.getSystemService(LocationManager::class.java))
        // The fix is simulated only after the app has registered a GPS listener. A location
        // simulated earlier would reach no listener.
        assertTrue(radio.waitFor { locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() })
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.79; longitude = 98.98; accuracy = 8f; time = System.currentTimeMillis()
        })
        assertTrue(waitReceived("location:update"))
        val fix = received("location:update")[0].getJSONObject("data")
        assertEquals(18.79, fix.getDouble("lat"), 0.0)
        assertEquals(98.98, fix.getDouble("lng"), 0.0)
    }
}
