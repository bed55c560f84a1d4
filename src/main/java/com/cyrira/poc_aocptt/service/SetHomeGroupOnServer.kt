/*
 * Sets the given group as the home group on the server under authToken; any exception is logged
 * and not rethrown, so callers see no failure.
 */
package com.cyrira.poc_aocptt.service

import com.cyrira.poc_aocptt.util.Logger

private fun PocService.setHomeGroupOnServer(currentGroup: PocService.GroupInfo) {
    try {
        apiClient.setHomeGroup(authToken, currentGroup.id)
        Logger.i(
            "PocService",
            "Server home group updated: ${currentGroup.name}"
        )
    } catch (e: Exception) {
        Logger.e("PocService", "setHomeGroup failed: ${e.message}")
    }
}
