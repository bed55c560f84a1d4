/*
 * Speaks a fixed retry prompt through the service's text-to-speech manager.
 */
package com.cyrira.poc_aocptt.service

private fun PocService.speakRegisterRetryPrompt() {
    ttsManager.speak("หยุดลองใหม่ กดปุ่มเพื่อลองอีกครั้ง")
}
