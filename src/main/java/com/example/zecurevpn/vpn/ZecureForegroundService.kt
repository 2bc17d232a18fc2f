/*
 * Keeps a foreground notification up while the VPN runs and keeps the session's connected flag in
 * step with status broadcasts from the OpenVPN service. onCreate creates the notification channel
 * and registers a status receiver. onStartCommand either shows a connecting notification through
 * startForeground, or, for the stop action, asks OpenVPNService to disconnect and stops itself. On
 * a connected status the receiver takes an IPv4 address from the log message, resolves its country
 * on an IO coroutine and saves name, flag and code through SessionManager. onDestroy tears these
 * down and clears the connected flag.
 */
package com.example.zecurevpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.zecurevpn.MainActivity
import com.example.zecurevpn.R
import com.example.zecurevpn.data.remote.GeoCountryResolver
import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.util.countryCodeToFlag
import de.blinkt.openvpn.core.OpenVPNService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ZecureForegroundService : Service() {

    companion object {
        internal const val CHANNEL_ID = "zecurevpn_channel"
        internal const val CHANNEL_NAME = "ZecureVPN"
        internal const val NOTIFICATION_ID = 1001

        /**
         * The notification's "Desligar" button sends this action back to this service; it has no
         * visibility modifier, so other code can send it too.
         */
        const val ACTION_STOP_VPN = "com.example.zecurevpn.ACTION_STOP_VPN"

        /**
         * The receiver's filter uses this action, and onReceive checks it again, so no other
         * action is processed.
         */
        private const val ACTION_VPN_STATUS = "de.blinkt.openvpn.VPN_STATUS"
    }

    /**
     * With SupervisorJob, one failing geo lookup does not cancel the others. Work starts on Main,
     * and each lookup moves to IO. onDestroy cancels this scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Makes register and unregister each run at most once; unregistering a receiver that isn't
     * registered throws IllegalArgumentException.
     */
    private var vpnStatusReceiverRegistered = false

    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            if (intent.action != ACTION_VPN_STATUS) return

            // Missing extras become empty strings. An empty status and detail match no branch
            // below, so the connected flag is left as it was.
            val status = intent.getStringExtra("status").orEmpty()
            val detailStatus = intent.getStringExtra("detailstatus").orEmpty()
            val logMessage = intent.getStringExtra("logmessage").orEmpty()

            Log.d("ZecureVPN", "VPN_STATUS status=$status detail=$detailStatus log=$logMessage")

            val sessionManager = SessionManager(this@ZecureForegroundService)

            // The first true branch wins. "LEVEL_NOTCONNECTED" does not contain "LEVEL_CONNECTED",
            // because "NOT" sits between the two parts, so it falls to the second branch.
            when {
                status.contains("LEVEL_CONNECTED", ignoreCase = true) ||
                        detailStatus.equals("CONNECTED", ignoreCase = true) -> {
                    sessionManager.setConnected(true)

                    val realIp = extractIpv4(logMessage)
                    Log.d("ZecureVPN", "VPN_STATUS CONNECTED realIp=$realIp")

                    if (!realIp.isNullOrBlank()) {
                        serviceScope.launch(Dispatchers.IO) {
                            val geo = GeoCountryResolver.resolve(realIp)
                            val geoCode = geo.code
                                ?.uppercase(Locale.ROOT)
                                ?.takeIf { it.length == 2 }
                            val flagEmoji = geoCode?.let { countryCodeToFlag(it) }

                            Log.d(
                                "ZecureVPN",
                                "VPN_STATUS GEO code=$geoCode name=${geo.name} flag=$flagEmoji"
                            )

                            // Saved server info is replaced only when both a code and a flag
                            // exist; otherwise the earlier info stays.
                            if (!geoCode.isNullOrBlank() && !flagEmoji.isNullOrBlank()) {
                                val resolvedName =
                                    geo.name?.takeIf { it.isNotBlank() } ?: sessionManager.getServerDisplayName()
                                sessionManager.saveServerInfo(resolvedName, flagEmoji, geoCode)
                            }
                        }
                    }
                }

                // States matching none of these, such as intermediate connecting states, leave the
                // flag unchanged.
                status.contains("LEVEL_NOTCONNECTED", ignoreCase = true) ||
                        status.contains("LEVEL_AUTH_FAILED", ignoreCase = true) ||
                        detailStatus.equals("DISCONNECTED", ignoreCase = true) ||
                        detailStatus.equals("EXITING", ignoreCase = true) ||
                        detailStatus.equals("AUTH_FAILED", ignoreCase = true) -> {
                    sessionManager.setConnected(false)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts its notification on API 26 and
        // later.
        createNotificationChannel()
        registerVpnStatusReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sessionManager = SessionManager(this)

        // The stop path never calls startForeground; stopForeground removes the notification
        // posted by an earlier start.
        if (intent?.action == ACTION_STOP_VPN) {
            sessionManager.setConnected(false)

            // Any exception while sending the disconnect request is swallowed, so the service
            // still stops itself.
            runCatching {
                val disconnectIntent = Intent(this, OpenVPNService::class.java).apply {
                    action = "de.blinkt.openvpn.DISCONNECT_VPN"
                }
                startService(disconnectIntent)
            }

            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // With START_NOT_STICKY, the system does not recreate the service if its process is
            // killed.
            return START_NOT_STICKY
        }

        // Each start resets the flag, so a true left from an earlier session doesn't show before
        // broadcasts arrive.
        sessionManager.setConnected(false)
        // Nothing in this service posts a new notification later, so the text stays "A ligar..."
        // while the service runs.
        val notification = buildNotification("A ligar...")
        startForeground(NOTIFICATION_ID, notification)

        // Não definimos aqui o “connected” como true.
        // O estado real deve vir dos broadcasts do OpenVPN.
        return START_NOT_STICKY
    }

    /**
     * The receiver is removed first so a late broadcast cannot set connected back to true after
     * the reset below, and its pending geo lookups are cancelled so none saves server info later.
     */
    override fun onDestroy() {
        unregisterVpnStatusReceiver()
        serviceScope.cancel()
        super.onDestroy()
        val sessionManager = SessionManager(this)
        sessionManager.setConnected(false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(statusText: String): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // Together these bring an existing MainActivity to the front instead of stacking a new
            // copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // API 31 and later require a mutability flag; FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing matching PendingIntent.
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, ZecureForegroundService::class.java).apply {
            action = ACTION_STOP_VPN
        }

        // Request code 1 keeps this PendingIntent apart from the open-app one, which uses 0.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle("ZecureVPN")
            .setContentText(statusText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openAppPendingIntent)
            .addAction(0, "Desligar", stopPendingIntent)
            .build()
    }

    private fun registerVpnStatusReceiver() {
        if (vpnStatusReceiverRegistered) return

        val filter = IntentFilter(ACTION_VPN_STATUS)

        // From API 33 a runtime receiver must declare exported or not; not exported limits it to
        // broadcasts from this app's own process and uid. Below 33, ContextCompat limits it the
        // same way with the app's own signature permission, declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(this, vpnStatusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        vpnStatusReceiverRegistered = true
    }

    private fun unregisterVpnStatusReceiver() {
        if (!vpnStatusReceiverRegistered) return
        runCatching { unregisterReceiver(vpnStatusReceiver) }
        vpnStatusReceiverRegistered = false
    }

    private fun extractIpv4(text: String?): String? {
        if (text.isNullOrBlank()) return null
        return Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
            .find(text)
            ?.value
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Notifica\u00c3\u00a7\u00c3\u00b5es da liga\u00c3\u00a7\u00c3\u00a3o VPN"
            }

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }
}
