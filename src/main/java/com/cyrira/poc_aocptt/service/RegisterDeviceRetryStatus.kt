package com.cyrira.poc_aocptt.service

/**
 * Shows pendingRetryCount out of 5 in the notification and UI, for example "3/5", then speaks
 * deviceName.
 */
private fun PocService.notifyRegisterRetry() {
    updateNotification("รอการอนุมัติ - $deviceName ($pendingRetryCount/5)")
    sendUIUpdate("รอการอนุมัติ", connection = "$pendingRetryCount/5")
    ttsManager.speak("$deviceName รอการอนุมัติจากผู้ดูแลระบบ")
}
