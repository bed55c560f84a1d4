package com.cyrira.poc_aocptt

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app here: the stand-in server, then MainActivity under Robolectric (the Android
 * host), and prints the screen and what was spoken once the radio has joined its home group.
 * Run with: mvn test -Dtest=StartApp [-Dimei=860000000000001]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val radio = RadioHost(System.getProperty("imei") ?: "860000000000001")
        radio.useStandIn()
        radio.launch()
        val joined = radio.joined()
        println("---- screen ----\n" + radio.screen())
        println("---- spoken ----\n" + radio.spoken().joinToString("\n"))
        radio.stop()
        check(joined) { "the radio did not join its home group" }
    }
}
