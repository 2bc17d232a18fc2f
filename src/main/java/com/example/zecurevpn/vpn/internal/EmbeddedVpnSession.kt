/*
 * Everything one connection attempt needs: config path and parsed contents, credentials, server
 * name and host.
 */
package com.example.zecurevpn.vpn.internal

internal data class EmbeddedVpnSession(
    val ovpnPath: String,
    val ovpnConfig: OvpnConfig,
    val username: String,
    val password: String,
    val serverName: String,
    val remoteHost: String?
)
