/*
 * Logs each audio stream error message under the "PocService" tag and keeps no state.
 */
package com.cyrira.poc_aocptt.service

import com.cyrira.poc_aocptt.util.Logger

private object AudioStreamErrorCallback : (String) -> Unit {
    override fun invoke(err: String) {
        Logger.e("PocService", "Audio stream error: $err")
    }
}
