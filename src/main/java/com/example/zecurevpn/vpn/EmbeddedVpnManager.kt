/*
 * Validates a connection request and hands it to the embedded OpenVPN engine, reporting each
 * outcome as an EmbeddedVpnState. connect runs its checks in a fixed order: non-blank path and
 * credentials, profile parsing, VPN consent, the auth-user-pass flag, and only then
 * engine.connect. On PermissionRequired, getPreparationIntent returns the consent intent that
 * VpnService needs confirmed.
 */
package com.example.zecurevpn.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService

import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.vpn.engine.IcsOpenVpnEmbeddedEngine
import com.example.zecurevpn.vpn.internal.EmbeddedVpnSession
import com.example.zecurevpn.vpn.internal.OvpnConfigReader

class EmbeddedVpnManager(private val context: Context) {

    private val engine = IcsOpenVpnEmbeddedEngine(context)
    private val sessionManager = SessionManager(context)

    fun isEngineReady(): Boolean = engine.isAvailable()

    fun getPreparationIntent(): Intent? = VpnService.prepare(context)

    /**
     * Returns the state of the first failing check, so a bad file is reported before missing
     * permission.
     */
    fun connect(config: EmbeddedVpnConfig): EmbeddedVpnState {
        if (config.ovpnPath.isBlank()) {
            return EmbeddedVpnState.Error("DEBUG: ficheiro OVPN em falta.")
        }
        if (config.username.isBlank() || config.password.isBlank()) {
            return EmbeddedVpnState.Error("DEBUG: credenciais em falta.")
        }

        // Reader failures come back as a failed Result; its exception message is shown, or a
        // fallback text.
        val parsedResult = OvpnConfigReader.loadFromFile(config.ovpnPath)
        if (parsedResult.isFailure) {
            return EmbeddedVpnState.Error(
                "DEBUG: ${parsedResult.exceptionOrNull()?.message ?: "Erro ao ler OVPN"}"
            )
        }

        // Guards a successful Result that still holds null.
        val parsed = parsedResult.getOrNull()
            ?: return EmbeddedVpnState.Error("DEBUG: falha ao carregar config OVPN.")

        val session = EmbeddedVpnSession(
            ovpnPath = config.ovpnPath,
            ovpnConfig = parsed,
            username = config.username,
            password = config.password,
            serverName = config.serverDisplayName,
            remoteHost = parsed.remoteHost
        )

        // VpnService.prepare returns null once consent is granted.
        val preparation = getPreparationIntent()
        if (preparation != null) {
            return EmbeddedVpnState.PermissionRequired
        }

        // Checked after consent, so the permission prompt comes first.
        if (!session.ovpnConfig.hasAuthUserPass) {
            return EmbeddedVpnState.Error(
                "DEBUG: OVPN sem auth-user-pass. Confirmar formato do perfil."
            )
        }

        return engine.connect(session)
    }

    fun disconnect(): EmbeddedVpnState {
        // Cleared before the engine call, so the stored flag is false even if stopping throws.
        sessionManager.setConnected(false)
        return engine.disconnect()
    }
}
