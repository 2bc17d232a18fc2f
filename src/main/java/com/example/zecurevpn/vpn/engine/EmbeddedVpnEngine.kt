/*
 * Contract for a VPN backend that reports availability and starts or stops a session, returning
 * the resulting state.
 */
package com.example.zecurevpn.vpn.engine

import com.example.zecurevpn.vpn.EmbeddedVpnState
import com.example.zecurevpn.vpn.internal.EmbeddedVpnSession

internal interface EmbeddedVpnEngine {
    fun isAvailable(): Boolean
    fun connect(session: EmbeddedVpnSession): EmbeddedVpnState
    fun disconnect(): EmbeddedVpnState
}
