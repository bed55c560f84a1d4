/*
 * Pauses incoming playback first, then starts transmitting audio through the service's stream
 * manager.
 */
package com.cyrira.poc_aocptt.service

internal class PttTransmitRunnable(private val service: PocService) : Runnable {
    override fun run() {
        service.audioStreamManager.pausePlayback()
        service.audioStreamManager.startTransmit()
    }
}
