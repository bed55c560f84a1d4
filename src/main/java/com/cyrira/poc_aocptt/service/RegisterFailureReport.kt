/*
 * Puts one fixed failure message in the notification and speaks it.
 */
package com.cyrira.poc_aocptt.service

private fun PocService.reportRegisterFailed() {
    updateNotification("ลงทะเบียนไม่สำเร็จ")
    ttsManager.speak("ลงทะเบียนไม่สำเร็จ")
}
