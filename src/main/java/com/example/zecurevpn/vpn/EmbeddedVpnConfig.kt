/*
 * Inputs for one connection: profile path, credentials and display name, with the country code
 * optional.
 */
package com.example.zecurevpn.vpn

data class EmbeddedVpnConfig(
    val ovpnPath: String,
    val username: String,
    val password: String,
    val serverDisplayName: String,
    val serverCountryCode: String? = null
)
