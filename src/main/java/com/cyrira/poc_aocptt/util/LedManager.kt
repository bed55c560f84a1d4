package com.cyrira.poc_aocptt.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * LED 제어 — Context.sendBroadcast() 방식
 * 상태: IDLE(Green), TX(Red blink), RX(Red), CONNECTING+ERROR+LOW_BATTERY_BLINK(Both blink),
 *       LOW_BATTERY_STEADY(Both ON), OFF
 *
 * Broadcast 목록:
 *   com.dfl.redled.on  / com.dfl.redled.off
 *   com.dfl.greenled.on / com.dfl.greenled.off
 */
class LedManager(private val context: Context) {

    enum class State {
        OFF,
        IDLE,               // Green solid
        TX,                 // Red blink 300ms
        RX,                 // Red solid
        CONNECTING,         // Both blink 300ms
        ERROR,              // Both blink 1000ms
        LOW_BATTERY_BLINK,  // Both blink 500ms
        LOW_BATTERY_STEADY  // Both ON (green + red)
    }

    /**
     * This field is written only on the main looper, inside the posted block.
     */
    private var currentState = State.OFF
    private val handler = Handler(Looper.getMainLooper())
    private var blinkRunnable: Runnable? = null
    private var blinkOn = false

    companion object {
        private const val TAG = "LedManager"
        private const val ACTION_RED_ON    = "com.dfl.redled.on"
        private const val ACTION_RED_OFF   = "com.dfl.redled.off"
        private const val ACTION_GREEN_ON  = "com.dfl.greenled.on"
        private const val ACTION_GREEN_OFF = "com.dfl.greenled.off"
    }

    fun setState(state: State) {
        handler.post {
            // Compared on the main looper, after the requests queued before it have been applied.
            if (state == currentState) return@post
            currentState = state
            // The previous blink is cancelled before the new pattern is applied, so two patterns
            // never toggle the LEDs at the same time.
            stopBlink()
            Logger.d(TAG, "LED state → $state")
            when (state) {
                State.OFF               -> { sendLed(red = false, green = false) }
                State.IDLE              -> { sendLed(red = false, green = true) }
                State.TX                -> { startBlink(red = true, green = false, onMs = 300, offMs = 300) }
                State.RX                -> { sendLed(red = true, green = false) }
                State.CONNECTING        -> { startBlink(red = true, green = true, onMs = 300, offMs = 300) }
                State.ERROR             -> { startBlink(red = true, green = true, onMs = 1000, offMs = 1000) }
                State.LOW_BATTERY_BLINK -> { startBlink(red = true, green = true, onMs = 500, offMs = 500) }
                State.LOW_BATTERY_STEADY-> { sendLed(red = true, green = true) }
            }
        }
    }

    private fun sendLed(red: Boolean, green: Boolean) {
        // Both LEDs are always set explicitly, so each state fully overwrites whatever the
        // previous one lit.
        sendBroadcast(if (red)   ACTION_RED_ON   else ACTION_RED_OFF)
        sendBroadcast(if (green) ACTION_GREEN_ON else ACTION_GREEN_OFF)
    }

    private fun sendBroadcast(action: String) {
        try {
            context.sendBroadcast(Intent(action))
        } catch (e: Exception) {
            Logger.e(TAG, "LED broadcast error: $action", e)
        }
    }

    /**
     * The LEDs are lit immediately, and the first toggle (to off) comes after onMs. For example,
     * ERROR runs 1000 ms on, 1000 ms off, a 2 s period.
     */
    private fun startBlink(red: Boolean, green: Boolean, onMs: Long, offMs: Long) {
        blinkOn = true
        sendLed(red, green)
        blinkRunnable = object : Runnable {
            override fun run() {
                // A runnable that is no longer the current blinkRunnable ends without re-posting
                // itself, so a replaced pattern stops.
                if (blinkRunnable != this) return
                blinkOn = !blinkOn
                if (blinkOn) {
                    sendLed(red, green)
                    handler.postDelayed(this, onMs)
                } else {
                    sendLed(red = false, green = false)
                    handler.postDelayed(this, offMs)
                }
            }
        }
        handler.postDelayed(blinkRunnable!!, onMs)
    }

    private fun stopBlink() {
        blinkRunnable?.let { handler.removeCallbacks(it) }
        blinkRunnable = null
    }

    /**
     * This runs on the caller's thread rather than through the handler, and drops the requests
     * still queued there. currentState is reset so a later setState(OFF) is ignored.
     */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        stopBlink()
        sendLed(red = false, green = false)
        currentState = State.OFF
    }
}
