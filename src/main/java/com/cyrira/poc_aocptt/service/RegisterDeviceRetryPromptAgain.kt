/*
 * Speaks the same fixed retry prompt as speakRegisterRetryPrompt, through ttsManager.
 */
package com.cyrira.poc_aocptt.service

private fun PocService.speakRegisterRetryPromptAgain() {
    ttsManager.speak("หยุดลองใหม่ กดปุ่มเพื่อลองอีกครั้ง")
}
