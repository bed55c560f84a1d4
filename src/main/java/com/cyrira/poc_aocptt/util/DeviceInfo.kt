/*
 * Reads device facts: an identifier that prefers the IMEI, plus the battery level and charging
 * state taken from the sticky battery broadcast. Every function reads the system again on each
 * call and keeps no state.
 */
package com.cyrira.poc_aocptt.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

object DeviceInfo {

    /**
     * The IMEI where the phone gives it, else ANDROID_ID.
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getDeviceId(context: Context): String {
        // Reading the IMEI can throw when there is no phone permission or no telephony; any
        // exception falls through to ANDROID_ID.
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            @Suppress("DEPRECATION")
            val imei = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei else tm.deviceId
            if (!imei.isNullOrEmpty()) return imei
        } catch (e: Exception) {
            Logger.w("DeviceInfo", "IMEI not available: ${e.message}")
        }
        // Returns an empty string when ANDROID_ID is also unavailable.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Percent from the sticky ACTION_BATTERY_CHANGED, -1 when unknown.
     */
    fun getBatteryLevel(context: Context): Int {
        val battery = batteryStatus(context) ?: return -1
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // For example, level 45 on scale 50 gives 90; a missing extra or a zero scale returns -1
        // instead of dividing by zero.
        if (level < 0 || scale <= 0) return -1
        return level * 100 / scale
    }

    fun isCharging(context: Context): Boolean {
        val status = batteryStatus(context)?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: return false
        // A full battery also counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED intent,
     * or null when there is none.
     */
    private fun batteryStatus(context: Context): Intent? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
}
