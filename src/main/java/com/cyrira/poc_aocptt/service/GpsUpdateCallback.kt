/*
 * Passes each location fix to the service, which sends it as a GPS update.
 */
package com.cyrira.poc_aocptt.service

import android.location.Location

private class GpsUpdateCallback(private val service: PocService) : (Location) -> Unit {
    override fun invoke(loc: Location) {
        service.sendGpsUpdate(loc)
    }
}
