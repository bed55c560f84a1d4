/*
 * Tells the service the network is back by calling its onNetworkRestored.
 */
package com.cyrira.poc_aocptt.service

private class NetworkRestoredCallback(private val service: PocService) : () -> Unit {
    override fun invoke() {
        service.onNetworkRestored()
    }
}
