/*
 * Forwards each socket event name and its nullable JSON payload unchanged to
 * PocService.handleSocketEvent.
 */
package com.cyrira.poc_aocptt.service

private class ConnectSocketListener(private val service: PocService) : (String, org.json.JSONObject?) -> Unit {
    override fun invoke(event: String, data: org.json.JSONObject?) {
        service.handleSocketEvent(event, data)
    }
}
