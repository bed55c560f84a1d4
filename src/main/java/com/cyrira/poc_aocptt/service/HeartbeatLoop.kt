/*
 * Sends a heartbeat every 30 seconds until the scope is cancelled; a failed send is logged and the
 * loop keeps going.
 */
package com.cyrira.poc_aocptt.service

import com.cyrira.poc_aocptt.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun PocService.runHeartbeat(scope: CoroutineScope) {
    while (scope.isActive) {
        try {
            sendHeartbeat()
        } catch (e: Exception) {
            Logger.e("PocService", "Heartbeat error", e)
        }
        delay(30_000L)
    }
}
