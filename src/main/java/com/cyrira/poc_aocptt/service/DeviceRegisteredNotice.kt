package com.cyrira.poc_aocptt.service

private fun PocService.announceDeviceRegistered() {
    updateNotification("รอการอนุมัติ - $deviceName")
    // The group text is empty here, and the third field carries a status phrase instead of
    // deviceName.
    sendUIUpdate("รอการอนุมัติ", "", "ลงทะเบียนแล้ว")
    ttsManager.speak("$deviceName ลงทะเบียนแล้ว รอการอนุมัติจากผู้ดูแลระบบ")
}
