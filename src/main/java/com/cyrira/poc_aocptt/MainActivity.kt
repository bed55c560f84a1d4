/*
 * Shows the radio's status screen and starts PocService once the runtime permissions it needs are
 * granted. onCreate binds six TextViews and registers uiReceiver for PocService.ACTION_UI_UPDATE.
 * It then either starts the service at once or asks for the missing permissions, and in that case
 * onRequestPermissionsResult starts the service only when every result is a grant. Each update
 * broadcast replaces the whole screen through showUpdate, and the receiver stays registered from
 * onCreate until onDestroy.
 */
package com.cyrira.poc_aocptt

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cyrira.poc_aocptt.service.PocService

/**
 * Asks for the permissions the service needs, starts PocService and shows its UI updates.
 */
class MainActivity : Activity() {

    companion object {
        private const val PERMISSION_REQUEST = 1
    }

    /**
     * Bound in onCreate before uiReceiver is registered, so showUpdate cannot run while they are
     * still uninitialized.
     */
    private lateinit var statusText: TextView
    private lateinit var groupText: TextView
    private lateinit var connectionText: TextView
    private lateinit var deviceNameText: TextView
    private lateinit var userNameText: TextView
    private lateinit var channelsText: TextView

    /**
     * Receives PocService's UI snapshots; a null intent is dropped.
     */
    private val uiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { showUpdate(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        groupText = findViewById(R.id.groupText)
        connectionText = findViewById(R.id.connectionText)
        deviceNameText = findViewById(R.id.deviceNameText)
        userNameText = findViewById(R.id.userNameText)
        channelsText = findViewById(R.id.channelsText)

        val filter = IntentFilter(PocService.ACTION_UI_UPDATE)
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it; older levels have no flags argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(uiReceiver, filter)
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is added only there;
        // on API 33 the list is RECORD_AUDIO, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS in that
        // order, which LaunchTest checks.
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // With nothing missing, the service starts at once and no dialog appears; otherwise
        // starting waits for the dialog's result.
        if (missing.isEmpty()) {
            startPocService()
        } else {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A single denial, for example GRANTED, DENIED, GRANTED, keeps the service from starting,
        // and nothing here asks again.
        if (requestCode == PERMISSION_REQUEST && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startPocService()
        }
    }

    private fun startPocService() {
        val intent = Intent(this, PocService::class.java)
        // From API 26 the service is started as a foreground service, which requires it to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * A missing string extra gives null, which empties that TextView.
     */
    private fun showUpdate(intent: Intent) {
        statusText.text = intent.getStringExtra("status")
        groupText.text = intent.getStringExtra("group")
        connectionText.text = intent.getStringExtra("connection")
        deviceNameText.text = intent.getStringExtra("deviceName")
        userNameText.text = intent.getStringExtra("userDisplayName")

        // Missing arrays fall back to empty ones, so a snapshot without groups empties the channel
        // list; when isMonitor is shorter than names, getOrElse treats the remaining channels as
        // not monitored.
        val names = intent.getStringArrayExtra("groupNames") ?: emptyArray()
        val isMonitor = intent.getBooleanArrayExtra("groupIsMonitor") ?: BooleanArray(0)
        val current = intent.getIntExtra("currentGroupIndex", -1)
        val pttActive = intent.getBooleanExtra("pttActive", false)
        // One line per channel, numbered from 1: with names [A, "", C], current 0 and pttActive
        // true the lines are "▶ CH1 A [PTT]", "  CH2" followed by the fixed empty-channel label,
        // and "  CH3 C"; a current of -1 marks no line.
        channelsText.text = names.indices.joinToString("\n") { i ->
            val mark = if (i == current) "▶" else " "
            val monitor = if (isMonitor.getOrElse(i) { false }) " (มอนิเตอร์)" else ""
            val ptt = if (i == current && pttActive) " [PTT]" else ""
            "$mark CH${i + 1} ${names[i].ifEmpty { "ว่าง" }}$monitor$ptt"
        }
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(uiReceiver)
        super.onDestroy()
    }
}
