/*
 * Logs a warning, then sets sosTriggered before calling triggerEmergency, so the flag is already
 * set while that call runs.
 */
package com.cyrira.poc_aocptt.service

import com.cyrira.poc_aocptt.util.Logger

private class SosLongPressRunnable(private val service: PocService) : Runnable {
    override fun run() {
        Logger.w("PocService", "SOS long press triggered!")
        service.sosTriggered = true
        service.triggerEmergency()
    }
}
