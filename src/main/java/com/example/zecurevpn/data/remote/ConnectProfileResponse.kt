/*
 * Models a connect request's outcome as exactly two sealed cases, so a Kotlin `when` over it is
 * exhaustive without an else branch.
 */
package com.example.zecurevpn.data.remote

/**
 * Resposta com as credenciais e o perfil de conexão.
 */
sealed class ConnectProfileResponse {
    /**
     * Nullable fields, including the ovpn filename and content, may be absent.
     */
    data class Success(
        val username: String,
        val password: String,
        val expiresAt: String?,
        val maxConnections: Int,
        val serverDisplayName: String,
        val serverCountryCode: String?,
        val serverCountryFlag: String?,
        val ovpnFilename: String?,
        val ovpnContent: String?
    ) : ConnectProfileResponse()

    /**
     * Failure carries only a message string.
     */
    data class Error(val message: String) : ConnectProfileResponse()
}
