/*
 * Passes each received PCM byte array unchanged to the service's playback queue.
 */
package com.cyrira.poc_aocptt.service

private class MonitorAudioCallback(private val service: PocService) : ((ByteArray) -> Unit) {
    override fun invoke(pcm: ByteArray) {
        service.audioStreamManager.enqueuePlayback(pcm)
    }
}
