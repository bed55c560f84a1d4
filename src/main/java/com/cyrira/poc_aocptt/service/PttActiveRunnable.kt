/*
 * Starts a transmit thread only if PTT is still active when this runs.
 */
package com.cyrira.poc_aocptt.service

private class PttActiveRunnable(private val service: PocService) : Runnable {
    override fun run() {
        if (service.isPttActive) {
            Thread(PttTransmitRunnable(service)).start()
        }
    }
}
