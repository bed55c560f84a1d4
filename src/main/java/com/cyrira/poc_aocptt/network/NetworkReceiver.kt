/*
 * Turns connectivity broadcasts into a single callback: onReceive asks ConnectivityManager for the
 * active network and invokes onNetworkRestored only when that network is connected. A disconnect,
 * or a null callback, does nothing.
 */
package com.cyrira.poc_aocptt.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.cyrira.poc_aocptt.util.Logger

/**
 * Receives CONNECTIVITY_ACTION and calls onNetworkRestored whenever a network is connected.
 */
class NetworkReceiver : BroadcastReceiver() {

    var onNetworkRestored: (() -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        if (cm.activeNetworkInfo?.isConnected == true) {
            Logger.i("NetworkReceiver", "Network connected")
            onNetworkRestored?.invoke()
        }
    }
}
