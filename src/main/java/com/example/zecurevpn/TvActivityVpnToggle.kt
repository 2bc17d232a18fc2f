/*
 * Toggles the embedded VPN from the TV screen, branching on connectedState. When connected, it
 * disconnects the manager, asks the foreground service to stop, marks the session disconnected,
 * shows the result and refreshes the original network info using the last VPN IP. When
 * disconnected, it needs the saved account login and reuses the stored VPN credentials and profile
 * path. If any of those is blank, it fetches a fresh profile first, then builds an
 * EmbeddedVpnConfig and connects. If the system VPN permission is needed, the config is kept in
 * pendingVpnConfig and the preparation intent is launched; any other state goes to
 * handleVpnResult.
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

internal suspend fun TvActivity.connectOrDisconnectVpn() {
    if (connectedState) {
        // Read before the disconnect and the state reset, so the post-disconnect refresh still
        // receives the VPN's last public IP.
        val lastVpnIp = sessionManager.getCurrentVpnPublicIp()
        val state = embeddedVpnManager.disconnect()

        try {
            val stopIntent = Intent(this, ZecureForegroundService::class.java).apply {
                action = ZecureForegroundService.ACTION_STOP_VPN
            }
            // A failure to start the service is swallowed, so the local state below is still reset
            // to disconnected.
            startService(stopIntent)
        } catch (_: Exception) {
            // ignore service start failure
        }

        connectedState = false
        sessionManager.setConnected(false)
        refreshUiFromSession()

        val message = when (state) {
            is EmbeddedVpnState.Error -> state.message
            else -> "VPN desligada"
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        refreshOriginalPublicNetworkInfoAfterDisconnect(lastVpnIp = lastVpnIp)
        return
    }

    val username = sessionManager.getUsername()
    val password = sessionManager.getPassword()

    // The account login saved by loginAndConnect is needed to fetch a profile again; if it is
    // blank, the user must log in again.
    if (username.isBlank() || password.isBlank()) {
        Toast.makeText(this, "Sessão inválida. Faz login novamente.", Toast.LENGTH_LONG).show()
        return
    }

    var vpnUsername = sessionManager.getVpnUsername()
    var vpnPassword = sessionManager.getVpnPassword()
    var ovpnPath = sessionManager.getOvpnPath()

    // Fetch a fresh profile when stored VPN credentials or config are missing
    if (vpnUsername.isBlank() || vpnPassword.isBlank() || ovpnPath.isBlank()) {
        when (val response = AppVpnApi.connectProfile(username = username, password = password)) {
            is ConnectProfileResponse.Error -> {
                Toast.makeText(this, response.message, Toast.LENGTH_LONG).show()
                return
            }
            is ConnectProfileResponse.Success -> {
                sessionManager.saveVpnCredentials(response.username, response.password)
                sessionManager.saveServerInfo(
                    response.serverDisplayName.ifBlank { "VPN Server" },
                    response.serverCountryFlag.orEmpty(),
                    response.serverCountryCode
                )
                vpnUsername = response.username
                vpnPassword = response.password

                val ovpnFilename = response.ovpnFilename
                val ovpnContent = response.ovpnContent

                // If the response has no file but a stored path already exists (the fetch ran only
                // because the credentials were blank), that path is kept. If there is neither a
                // file nor a stored path, the connect is aborted.
                if (!ovpnFilename.isNullOrBlank() && !ovpnContent.isNullOrBlank()) {
                    val file = OvpnStorage.saveOvpnFile(this, ovpnFilename, ovpnContent)
                    sessionManager.saveOvpnInfo(ovpnFilename, file.absolutePath)
                    ovpnPath = file.absolutePath
                } else if (ovpnPath.isBlank()) {
                    Toast.makeText(this, "Backend não devolveu ficheiro OVPN", Toast.LENGTH_LONG).show()
                    return
                }
                refreshUiFromSession()
            }
        }
    }

    // Checked again because a freshly fetched profile may itself carry blank credentials.
    if (vpnUsername.isBlank() || vpnPassword.isBlank()) {
        Toast.makeText(this, "Credenciais VPN inválidas", Toast.LENGTH_LONG).show()
        return
    }

    if (ovpnPath.isBlank()) {
        Toast.makeText(this, "Ficheiro OVPN em falta", Toast.LENGTH_LONG).show()
        return
    }

    // Cleared before connecting so that public info from a previous VPN session is not kept while
    // the new connection starts.
    sessionManager.clearCurrentVpnPublicInfo()
    refreshUiFromSession()

    val config = EmbeddedVpnConfig(
        ovpnPath = ovpnPath,
        username = vpnUsername,
        password = vpnPassword,
        serverDisplayName = sessionManager.getServerDisplayName(),
        serverCountryCode = sessionManager.getServerCountryCode()
    )

    when (val state = embeddedVpnManager.connect(config)) {
        is EmbeddedVpnState.PermissionRequired -> {
            // The config is stored on the activity while the permission request is outstanding,
            // because connect did not proceed.
            pendingVpnConfig = config
            val intent = embeddedVpnManager.getPreparationIntent()
            if (intent != null) {
                vpnPermissionLauncher.launch(intent)
            } else {
                Toast.makeText(this, "Não foi possível pedir a permissão VPN", Toast.LENGTH_LONG).show()
            }
        }

        else -> handleVpnResult(state)
    }
}
