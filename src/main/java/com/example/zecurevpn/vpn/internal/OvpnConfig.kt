/*
 * Raw OpenVPN config text plus two facts extracted from it.
 */
package com.example.zecurevpn.vpn.internal

internal data class OvpnConfig(
    val rawContent: String,
    val hasAuthUserPass: Boolean,
    val remoteHost: String?
)
