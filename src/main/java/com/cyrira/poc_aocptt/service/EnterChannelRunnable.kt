/*
 * Switches channel by first announcing the channel number and group name by speech, then
 * disconnecting the audio stream, then joining the current group.
 */
package com.cyrira.poc_aocptt.service

private class EnterChannelRunnable(
    private val service: PocService,
    private val channelNum: Int,
    private val groupName: String
) : Runnable {
    override fun run() {
        service.ttsManager.speak("ช่อง $channelNum $groupName")
        service.audioStreamManager.disconnect()
        service.joinCurrentGroup()
    }
}
