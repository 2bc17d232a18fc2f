/*
 * Handles a login by asking AppVpnApi.connectProfile for a profile. On success it stores the app
 * login, the VPN credentials, the server info and the .ovpn file through sessionManager and
 * OvpnStorage, then sets the caller's Compose state. The three MutableState parameters report back
 * to the UI: loggedIn is set on success, loginError on failure, and loginLoading is cleared after
 * either response. The connected flag is reset, so a fresh login always starts disconnected.
 */
package com.example.zecurevpn

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.zecurevpn.data.local.OvpnStorage
import com.example.zecurevpn.data.remote.AppVpnApi
import com.example.zecurevpn.data.remote.ConnectProfileResponse

internal suspend fun MainActivity.loginAndConnect(
    username: String,
    password: String,
    loggedIn: MutableState<Boolean>,
    loginError: MutableState<String?>,
    loginLoading: MutableState<Boolean>
) {
    when (val response = AppVpnApi.connectProfile(username, password)) {
        is ConnectProfileResponse.Success -> {
            sessionManager.saveLogin(username, password)
            sessionManager.saveVpnCredentials(response.username, response.password)

            // A blank server name falls back to "VPN Server", both for this log line and for what
            // saveServerInfo stores below.
            val mainDisplayName = response.serverDisplayName.ifBlank { "VPN Server" }
            val mainCountryCode = response.serverCountryCode
            val mainCountryFlag = response.serverCountryFlag

            Log.d(
                "ZecureVPN",
                "MAIN SAVE(login) displayName=$mainDisplayName code=$mainCountryCode flag=${mainCountryFlag.orEmpty()}"
            )

            sessionManager.saveServerInfo(
                displayName = response.serverDisplayName.ifBlank { "VPN Server" },
                countryFlag = response.serverCountryFlag.orEmpty(),
                countryCode = response.serverCountryCode
            )
            refreshUiFromSession()

            // Both the filename and the content must be non-blank to write a file. Otherwise the
            // stored ovpn info is set to empty strings, which leaves toggleVpn a blank path and
            // makes it fetch the profile again.
            if (!response.ovpnFilename.isNullOrBlank() && !response.ovpnContent.isNullOrBlank()) {
                val file = OvpnStorage.saveOvpnFile(
                    context = this,
                    originalName = response.ovpnFilename,
                    content = response.ovpnContent
                )

                sessionManager.saveOvpnInfo(
                    filename = response.ovpnFilename,
                    path = file.absolutePath
                )
            } else {
                sessionManager.saveOvpnInfo("", "")
            }
            refreshUiFromSession()

            connectedState = false
            sessionManager.setConnected(false)

            loggedIn.value = true
            refreshOriginalPublicNetworkInfo()
        }

        is ConnectProfileResponse.Error -> {
            loginError.value = response.message
        }
    }

    // This runs after both the Success and Error branches, so the loading indicator stops whether
    // login succeeded or not.
    loginLoading.value = false
}
