/*
 * Waits three seconds, then reconnects the socket only if it is still disconnected, so a
 * connection made during the wait is left alone.
 */
package com.cyrira.poc_aocptt.service

import com.cyrira.poc_aocptt.util.Logger
import kotlinx.coroutines.delay

private suspend fun PocService.reconnectSocketAfterDelay() {
    delay(3_000)
    if (!socketManager.isConnected()) {
        Logger.i(
            "PocService",
            "Attempting socket reconnect after disconnect"
        )
        connectSocket()
    }
}
