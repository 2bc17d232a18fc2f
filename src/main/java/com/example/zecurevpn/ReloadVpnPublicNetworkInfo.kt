/*
 * Reloads the VPN's public network info by calling refreshCurrentVpnPublicNetworkInfo.
 */
package com.example.zecurevpn

internal suspend fun MainActivity.reloadVpnPublicNetworkInfo() {
    refreshCurrentVpnPublicNetworkInfo()
}
