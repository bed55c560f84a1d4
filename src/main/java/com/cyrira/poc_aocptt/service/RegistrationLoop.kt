/*
 * Suspends on a single registerDevice call; this function itself does no looping.
 */
package com.cyrira.poc_aocptt.service

private suspend fun PocService.startRegistrationLoop() {
    registerDevice()
}
