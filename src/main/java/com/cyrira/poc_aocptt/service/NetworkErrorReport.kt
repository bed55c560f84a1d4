package com.cyrira.poc_aocptt.service

private fun PocService.reportNetworkError() {
    // Notification updates on every failure; speech fires at counts 1, 5, 10, 15.
    updateNotification("ไม่สามารถเชื่อมต่อ...")
    // Speak only on the first failure and then every fifth one
    if (networkErrorCount == 1 || networkErrorCount % 5 == 0) {
        ttsManager.speak("ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ กำลังลองใหม่")
    }
}
