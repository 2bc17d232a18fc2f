/*
 * Closed set of connection states; all but Error are singletons, and Error carries a readable
 * message.
 */
package com.example.zecurevpn.vpn

sealed class EmbeddedVpnState {
    data object Idle : EmbeddedVpnState()
    data object Preparing : EmbeddedVpnState()
    data object PermissionRequired : EmbeddedVpnState()
    data object Connecting : EmbeddedVpnState()
    data object Connected : EmbeddedVpnState()
    data class Error(val message: String) : EmbeddedVpnState()
}
