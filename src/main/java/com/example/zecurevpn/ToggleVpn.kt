/*
 * Switches the embedded VPN on or off depending on connectedState. Turning it off disconnects
 * embeddedVpnManager, sends ZecureForegroundService a stop action and clears the connected flag.
 * Turning it on reads the stored app login and VPN credentials from sessionManager. If a VPN
 * credential or the .ovpn path is missing, it fetches the profile again from AppVpnApi and stores
 * it the same way loginAndConnect does. It then builds an EmbeddedVpnConfig and either launches
 * the system VPN consent request or passes the connect result to handleVpnResult.
 */
package com.example.zecurevpn

import android.content.Intent
import android.widget.Toast
import com.example.zecurevpn.data.local.OvpnStorage
import com.example.zecurevpn.data.remote.AppVpnApi
import com.example.zecurevpn.data.remote.ConnectProfileResponse
import com.example.zecurevpn.vpn.EmbeddedVpnConfig
import com.example.zecurevpn.vpn.EmbeddedVpnState
import com.example.zecurevpn.vpn.ZecureForegroundService

internal suspend fun MainActivity.toggleVpn() {
    if (connectedState) {
        val result = embeddedVpnManager.disconnect()

        // Stopping the foreground service is best effort: any exception is swallowed, so the local
        // state below is still reset.
        try {
            val stopIntent = Intent(this, ZecureForegroundService::class.java).apply {
                action = ZecureForegroundService.ACTION_STOP_VPN
            }
            startService(stopIntent)
        } catch (_: Exception) { }

        connectedState = false
        sessionManager.setConnected(false)
        // An Error result from disconnect shows its own message, and any other result shows the
        // generic off text. In both cases the state has already been marked disconnected.
        val msg = if (result is EmbeddedVpnState.Error) {
            result.message
        } else {
            "VPN desligada"
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        refreshOriginalPublicNetworkInfo()
        return
    }

    val appUsername = sessionManager.getUsername()
    val appPassword = sessionManager.getPassword()

    // The app login is needed to fetch the profile again below, so without it the user is asked to
    // log in again.
    if (appUsername.isBlank() || appPassword.isBlank()) {
        Toast.makeText(
            this,
            "Sessão inválida. Faz login novamente.",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    var vpnUsername = sessionManager.getVpnUsername()
    var vpnPassword = sessionManager.getVpnPassword()
    var ovpnPath = sessionManager.getOvpnPath()

    // The profile is fetched only when a piece is missing; otherwise the stored values are used as
    // they are. For example, stored credentials with a blank path still trigger a fetch, and the
    // fetched credentials then replace the stored ones.
    if (vpnUsername.isBlank() || vpnPassword.isBlank() || ovpnPath.isBlank()) {
        when (val response = AppVpnApi.connectProfile(appUsername, appPassword)) {
            is ConnectProfileResponse.Success -> {
                sessionManager.saveVpnCredentials(response.username, response.password)
                sessionManager.saveServerInfo(
                    displayName = response.serverDisplayName.ifBlank { "VPN Server" },
                    countryFlag = response.serverCountryFlag.orEmpty(),
                    countryCode = response.serverCountryCode
                )
                refreshUiFromSession()

                vpnUsername = response.username
                vpnPassword = response.password

                if (!response.ovpnFilename.isNullOrBlank() && !response.ovpnContent.isNullOrBlank()) {
                    val savedFile = OvpnStorage.saveOvpnFile(
                        context = this,
                        originalName = response.ovpnFilename,
                        content = response.ovpnContent
                    )

                    sessionManager.saveOvpnInfo(
                        filename = response.ovpnFilename,
                        path = savedFile.absolutePath
                    )

                    ovpnPath = savedFile.absolutePath
                } else if (ovpnPath.isBlank()) {
                    Toast.makeText(
                        this,
                        "Backend não devolveu ficheiro OVPN",
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }
            }

            is ConnectProfileResponse.Error -> {
                Toast.makeText(this, response.message, Toast.LENGTH_LONG).show()
                return
            }
        }
    }

    // This is checked again because a fetched response may itself carry blank credentials.
    if (vpnUsername.isBlank() || vpnPassword.isBlank()) {
        Toast.makeText(
            this,
            "Credenciais VPN inválidas",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    val config = EmbeddedVpnConfig(
        ovpnPath = ovpnPath,
        username = vpnUsername,
        password = vpnPassword,
        serverDisplayName = sessionManager.getServerDisplayName(),
        serverCountryCode = sessionManager.getServerCountryCode()
    )

    val connectResult = embeddedVpnManager.connect(config)

    // PermissionRequired means the system VPN consent is missing. The config is kept in
    // pendingVpnConfig and the consent intent is launched, and this call ends without connecting.
    if (connectResult is EmbeddedVpnState.PermissionRequired) {
        pendingVpnConfig = config
        val vpnIntent = embeddedVpnManager.getPreparationIntent()
        if (vpnIntent != null) {
            vpnPermissionLauncher.launch(vpnIntent)
        } else {
            Toast.makeText(
                this,
                "Não foi possível pedir a permissão VPN",
                Toast.LENGTH_LONG
            ).show()
        }
        return
    }

    // Every other connect outcome, success or failure, is handed to handleVpnResult.
    handleVpnResult(connectResult)
}
