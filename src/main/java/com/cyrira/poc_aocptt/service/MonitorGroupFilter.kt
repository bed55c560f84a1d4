/*
 * Accepts only monitor groups whose id is non-empty and differs from selectedId.
 */
package com.cyrira.poc_aocptt.service

private class MonitorGroupFilter(private val selectedId: String) : ((PocService.GroupInfo) -> Boolean) {
    override fun invoke(group: PocService.GroupInfo): Boolean =
        group.isMonitor && group.id.isNotEmpty() && group.id != selectedId
}
