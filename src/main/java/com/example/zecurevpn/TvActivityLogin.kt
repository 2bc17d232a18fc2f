/*
 * Logs a TV user in by asking the backend for a connect profile with the account credentials. On
 * success it saves the account login, VPN credentials, server info and any returned profile file
 * through sessionManager. It then resets to a disconnected state, clears the stored VPN public
 * info, resolves the original public network info, refreshes the UI and sets loggedIn. On error it
 * sets loginError to the backend message, and loginLoading is cleared on both paths.
 */
package com.example.zecurevpn

import androidx.compose.runtime.MutableState
import com.example.zecurevpn.data.local.OvpnStorage
import com.example.zecurevpn.data.remote.AppVpnApi
import com.example.zecurevpn.data.remote.ConnectProfileResponse

internal suspend fun TvActivity.loginAndConnect(
    username: String,
    password: String,
    loggedIn: MutableState<Boolean>,
    loginError: MutableState<String?>,
    loginLoading: MutableState<Boolean>
) {
    when (
        val response = AppVpnApi.connectProfile(
            username = username,
            password = password
        )
    ) {
        is ConnectProfileResponse.Success -> {
            sessionManager.saveLogin(username, password)
            sessionManager.saveVpnCredentials(response.username, response.password)
            sessionManager.saveServerInfo(
                response.serverDisplayName.ifBlank { "VPN Server" },
                response.serverCountryFlag.orEmpty(),
                response.serverCountryCode
            )

            val ovpnFilename = response.ovpnFilename
            val ovpnContent = response.ovpnContent

            if (!ovpnFilename.isNullOrBlank() && !ovpnContent.isNullOrBlank()) {
                val file = OvpnStorage.saveOvpnFile(this, ovpnFilename, ovpnContent)
                sessionManager.saveOvpnInfo(ovpnFilename, file.absolutePath)
            } else {
                // An empty name and path mark the profile as missing, so connectOrDisconnectVpn
                // will fetch a fresh profile before connecting.
                sessionManager.saveOvpnInfo("", "")
            }

            connectedState = false
            sessionManager.setConnected(false)
            sessionManager.clearCurrentVpnPublicInfo()
            resolveOriginalPublicNetworkInfoBlockingExcluding(excludedIp = "", clearVpnInfoWhenDone = false)
            refreshUiFromSession()
            loggedIn.value = true
        }

        is ConnectProfileResponse.Error -> {
            loginError.value = response.message
        }
    }

    loginLoading.value = false
}
