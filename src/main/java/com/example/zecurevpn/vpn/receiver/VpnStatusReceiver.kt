/*
 * Reacts to VPN status broadcasts by recording connected or disconnected state in SessionManager
 * and asking the app's own UI to refresh. On a connected status it keeps the broadcast alive with
 * goAsync and works on a shared IO coroutine: it pulls a server IPv4 address out of the status
 * text, resolves its country, and stores the name, flag and IP before sending the refresh.
 * Disconnected, exiting and auth-failure statuses only clear the connected flag and refresh. Any
 * other status changes nothing.
 */
package com.example.zecurevpn.vpn.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.zecurevpn.data.remote.GeoCountryResolver
import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.util.countryCodeToFlag
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VpnStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        if (intent?.action != "de.blinkt.openvpn.VPN_STATUS") return

        // Missing extras become empty strings, so the checks below never see null.
        val level = intent.getStringExtra("status") ?: ""
        val detail = intent.getStringExtra("detailstatus") ?: ""
        val logMessage = intent.getStringExtra("logmessage") ?: ""

        // 🔥 DEBUG BRUTO
        Log.d("ZecureVPN", "RECEIVER VPN_STATUS status=$level detail=$detail log=$logMessage")

        val sessionManager = SessionManager(context)

        // This is checked before the disconnect conditions, so a status that matches both is
        // treated as connected.
        val isConnected =
            level.contains("LEVEL_CONNECTED", ignoreCase = true) ||
                    detail.equals("CONNECTED", ignoreCase = true)

        if (isConnected) {

            sessionManager.setConnected(true)

            // goAsync lets onReceive return while the coroutine keeps running; finish in the
            // finally block releases it whether resolution succeeds or throws.
            val pendingResult = goAsync()

            coroutineScope.launch {
                try {
                    val realIp = extractServerIp(detail, logMessage)

                    Log.d("ZecureVPN", "RECEIVER VPN_STATUS realIp=$realIp")

                    if (!realIp.isNullOrBlank()) {
                        val geo = GeoCountryResolver.resolve(realIp)

                        // Only two-letter codes are kept, so "pt" becomes "PT"; anything else
                        // leaves code null, which makes the flag fall back to the globe and stores
                        // an empty country code.
                        val code = geo.code
                            ?.uppercase(Locale.ROOT)
                            ?.takeIf { it.length == 2 }

                        val flagEmoji = code?.let { countryCodeToFlag(it) }
                            ?: "🌍"

                        val displayName = geo.name
                            ?.takeIf { it.isNotBlank() }
                            ?: "A obter..."

                        Log.d(
                            "ZecureVPN",
                            "RECEIVER VPN_STATUS GEO code=$code name=$displayName flag=$flagEmoji"
                        )

                        sessionManager.saveServerInfo(
                            displayName = displayName,
                            countryFlag = flagEmoji,
                            countryCode = code ?: ""
                        )

                        sessionManager.saveCurrentVpnPublicInfo(
                            ip = realIp,
                            countryName = displayName,
                            countryFlag = flagEmoji
                        )

                        Log.d(
                            "ZecureVPN",
                            "RECEIVER SAVE VPN displayName=$displayName code=${code ?: ""} flag=$flagEmoji ip=$realIp"
                        )
                    }

                    // The refresh is sent whether or not an IP was found, but it is skipped if
                    // anything above throws.
                    context.sendBroadcast(
                        Intent(ACTION_UI_REFRESH).setPackage(context.packageName)
                    )

                } catch (e: Exception) {
                    Log.e("ZecureVPN", "RECEIVER ERROR: ${e.message}", e)
                } finally {
                    pendingResult.finish()
                }
            }

        } else if (
            level.contains("LEVEL_NOTCONNECTED", ignoreCase = true) ||
            level.contains("LEVEL_AUTH_FAILED", ignoreCase = true) ||
            detail.equals("DISCONNECTED", ignoreCase = true) ||
            detail.equals("EXITING", ignoreCase = true) ||
            detail.equals("AUTH_FAILED", ignoreCase = true)
        ) {
            sessionManager.setConnected(false)
            context.sendBroadcast(
                Intent(ACTION_UI_REFRESH).setPackage(context.packageName)
            )
        }
    }

    private fun extractServerIp(detail: String?, logMessage: String?): String? {
        if (logMessage.isNullOrBlank()) return null

        if (detail.equals("CONNECTED", ignoreCase = true)) {
            val parts = logMessage.split(",").map { it.trim() }
            val remote = parts.getOrNull(2)
            if (!remote.isNullOrBlank() && isIpv4(remote)) {
                return remote
            }
        }

        val regex = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
        return regex.findAll(logMessage)
            .map { it.value }
            .toList()
            .getOrNull(1)
            ?: regex.findAll(logMessage).map { it.value }.firstOrNull()
    }

    private fun isIpv4(value: String): Boolean {
        val parts = value.split(".")
        if (parts.size != 4) return false
        return parts.all {
            val n = it.toIntOrNull() ?: return false
            n in 0..255
        }
    }

    companion object {
        private const val ACTION_UI_REFRESH = "com.example.zecurevpn.ACTION_UI_REFRESH"
        /**
         * Shared by every receiver instance; SupervisorJob keeps one failed launch from cancelling
         * the others.
         */
        private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
