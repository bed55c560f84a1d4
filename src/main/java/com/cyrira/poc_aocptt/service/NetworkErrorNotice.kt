package com.cyrira.poc_aocptt.service

/**
 * The notification updates on every failure, while speech fires only at counts 1, 5, 10, 15 and so
 * on.
 */
private fun PocService.showNetworkError() {
    updateNotification("ไม่สามารถเชื่อมต่อ...")
    // Speak only on the first failure and every fifth one after that
    if (networkErrorCount == 1 || networkErrorCount % 5 == 0) {
        ttsManager.speak("ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ กำลังลองใหม่")
    }
}
