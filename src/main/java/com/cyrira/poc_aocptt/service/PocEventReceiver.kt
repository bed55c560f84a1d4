/*
 * Passes the string extra "event" from each received broadcast to the service; a null intent or a
 * missing extra is ignored.
 */
package com.cyrira.poc_aocptt.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PocEventReceiver(private val service: PocService) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.getStringExtra("event")?.let { service.handlePocEvent(it) }
    }
}
