/*
 * Clears the service's stored resume runnable, logs, then resumes the paused audio playback after
 * the keytone.
 */
package com.cyrira.poc_aocptt.service

private class KeytoneResumeRunnable(private val service: PocService) : Runnable {
    override fun run() {
        service.stopPttResumeRunnable = null
        service.ktLog("stopPtt: resuming playback after keytone")
        service.audioStreamManager.resumePlayback()
    }
}
