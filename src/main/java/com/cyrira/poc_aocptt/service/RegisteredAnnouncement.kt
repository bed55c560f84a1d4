package com.cyrira.poc_aocptt.service

/**
 * Reports a finished registration through the notification, the UI update and speech, each with
 * the channel number and group name.
 */
private fun PocService.announceRegistered() {
    val greet = if (deviceName.isNotEmpty()) "ชื่อ $deviceName " else ""
    // The channel number is one-based, so index 0 is shown as CH1.
    val ch = currentGroupIndex + 1
    // An index past the end of groups gets a fixed placeholder instead of a looked-up name.
    val groupName = if (currentGroupIndex < groups.size) getCurrentGroupName() else "ว่าง"
    // Strip the trailing separator when the device name is empty
    updateNotification("เชื่อมต่อแล้ว - CH$ch $deviceName".trimEnd(' ', '-'))
    sendUIUpdate("เชื่อมต่อแล้ว", "CH$ch $groupName", deviceName)
    ttsManager.speak("${greet}ลงทะเบียนสำเร็จ ช่อง $ch $groupName")
}
