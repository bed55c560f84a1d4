/*
 * Asks otaUpdateManager to check and fix install permissions, and logs a warning when that call
 * returns false.
 */
package com.cyrira.poc_aocptt.service

import com.cyrira.poc_aocptt.util.Logger

private fun PocService.checkInstallPermissions() {
    val fixed = otaUpdateManager.checkAndFixPermissions()
    if (!fixed) {
        Logger.w("PocService", "Install permissions were restored")
    }
}
