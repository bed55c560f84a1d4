/*
 * Logs under the "PocService" tag that the audio stream connected, naming the group captured at
 * construction.
 */
package com.cyrira.poc_aocptt.service

import com.cyrira.poc_aocptt.util.Logger

private class AudioStreamConnectedCallback(private val currentGroup: PocService.GroupInfo) : () -> Unit {
    override fun invoke() {
        Logger.i("PocService", "Audio stream connected for group: ${currentGroup.name}")
    }
}
