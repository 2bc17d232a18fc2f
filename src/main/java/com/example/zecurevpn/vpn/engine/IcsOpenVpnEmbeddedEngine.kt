/*
 * Implements the engine by handing work to Android services. Connect packs the session's config
 * path, credentials and server name into an intent and starts ZecureVpnService. Disconnect sends
 * stop requests to four service classes. Neither call waits for the tunnel, so the returned state
 * only reflects whether the request was issued.
 */
package com.example.zecurevpn.vpn.engine

import android.content.Context
import android.content.Intent
import android.os.Build

import com.example.zecurevpn.vpn.EmbeddedVpnState
import com.example.zecurevpn.vpn.ZecureForegroundService
import com.example.zecurevpn.vpn.internal.EmbeddedVpnSession
import com.example.zecurevpn.vpn.service.ZecureVpnService

import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNStatusService

internal class IcsOpenVpnEmbeddedEngine(
    private val context: Context
) : EmbeddedVpnEngine {

    /**
     * Always true, so a caller choosing an engine never falls back from this one.
     */
    override fun isAvailable(): Boolean = true

    /**
     * Arranca o `ZecureVpnService` com o caminho do OVPN, as credenciais
     * e o nome do servidor da sessão.
     */
    override fun connect(session: EmbeddedVpnSession): EmbeddedVpnState {
        return try {
            val intent = Intent(context, ZecureVpnService::class.java).apply {
                putExtra("com.example.zecurevpn.extra.OVPN_PATH", session.ovpnPath)
                putExtra("com.example.zecurevpn.extra.USERNAME", session.username)
                putExtra("com.example.zecurevpn.extra.PASSWORD", session.password)
                putExtra("com.example.zecurevpn.extra.SERVER_NAME", session.serverName)
            }

            // From API 26 a background app must use startForegroundService, and the started
            // service must then call startForeground promptly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            // Connecting, not connected: the service starts asynchronously after this returns.
            EmbeddedVpnState.Connecting
        } catch (e: Exception) {
            EmbeddedVpnState.Error("DEBUG: falha ao arrancar ZecureVpnService: ${e.message}")
        }
    }

    override fun disconnect(): EmbeddedVpnState {
        // Each stop is wrapped in runCatching, so a failure stopping one service does not prevent
        // the others from being stopped.
        return try {
            // Para todos os serviços possíveis da VPN.
            runCatching { context.stopService(Intent(context, ZecureForegroundService::class.java)) }
            runCatching { context.stopService(Intent(context, ZecureVpnService::class.java)) }
            runCatching { context.stopService(Intent(context, OpenVPNService::class.java)) }
            runCatching { context.stopService(Intent(context, OpenVPNStatusService::class.java)) }
            EmbeddedVpnState.Idle
        } catch (e: Exception) {
            EmbeddedVpnState.Error("DEBUG: falha ao desligar servicos VPN: ${e.message}")
        }
    }
}
