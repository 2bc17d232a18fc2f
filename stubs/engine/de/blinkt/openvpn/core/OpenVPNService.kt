// STAND-IN for the OpenVPN engine's service, which no registry serves and which drives a native
// binary and a tun device. It reads the runtime profile it is handed, reports the engine's
// de.blinkt.openvpn.VPN_STATUS broadcasts (connected to the profile's remote; disconnected on
// de.blinkt.openvpn.DISCONNECT_VPN) and carries no traffic.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.File

class OpenVPNService : Service() {

    companion object {
        const val EXTRA_CONFIG_PATH = "de.blinkt.openvpn.extra.CONFIG_PATH"
        private const val ACTION_DISCONNECT = "de.blinkt.openvpn.DISCONNECT_VPN"

        // The address a server would push for the tunnel interface.
        private const val TUNNEL_ADDRESS = "10.8.0.2"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val remote = intent?.getStringExtra(EXTRA_CONFIG_PATH)
            ?.let { path -> runCatching { File(path).readLines() }.getOrNull() }
            ?.map { it.trim().split(Regex("\\s+")) }
            ?.firstOrNull { it.first() == "remote" && it.size > 1 }

        if (intent?.action == ACTION_DISCONNECT || remote == null) {
            sendStatus("LEVEL_NOTCONNECTED", "DISCONNECTED", "")
            stopSelf()
        } else {
            val port = remote.getOrElse(2) { "1194" }
            sendStatus("LEVEL_CONNECTED", "CONNECTED", "SUCCESS,$TUNNEL_ADDRESS,${remote[1]},$port")
        }
        return START_NOT_STICKY
    }

    private fun sendStatus(status: String, detail: String, logMessage: String) {
        sendBroadcast(
            Intent("de.blinkt.openvpn.VPN_STATUS")
                .setPackage(packageName)
                .putExtra("status", status)
                .putExtra("detailstatus", detail)
                .putExtra("logmessage", logMessage)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
