/*
 * Waits one second, then reconnects the socket; it must be called from a coroutine.
 */
package com.cyrira.poc_aocptt.service

import kotlinx.coroutines.delay

private suspend fun PocService.reconnectAfterNetworkRestored() {
    delay(1_000)
    connectSocket()
}
