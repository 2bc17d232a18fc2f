/*
 * When connected, refreshes the VPN public info; otherwise re-resolves the original public info,
 * excluding the last saved VPN IP.
 */
package com.example.zecurevpn

private suspend fun TvActivity.refreshPublicInfoOnReceive() {
    if (connectedState) {
        refreshCurrentVpnPublicNetworkInfo()
    } else {
        val lastVpnIp = sessionManager.getCurrentVpnPublicIp()

        refreshOriginalPublicNetworkInfoExcluding(
            lastVpnIp,
            true
        )
    }
}
