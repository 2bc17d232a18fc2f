package com.example.zecurevpn.vpn.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.zecurevpn.R
import com.example.zecurevpn.vpn.ZecureForegroundService
import com.example.zecurevpn.vpn.openvpn.OpenVpnConfigPreparer
import com.example.zecurevpn.vpn.openvpn.OpenVpnRuntimeLauncher
import de.blinkt.openvpn.core.OpenVPNService

/**
 * Started by IcsOpenVpnEmbeddedEngine with startForegroundService, so it goes foreground at once
 * with the app's notification, which ZecureForegroundService then takes over. It writes the
 * runtime profile and auth file, starts the notification service, then hands the runtime profile
 * to the OpenVPN engine.
 */
class ZecureVpnService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = ZecureForegroundService.CHANNEL_ID
        val manager = getSystemService(NotificationManager::class.java)
        // Channels exist only from O on, and a channel is created only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, ZecureForegroundService.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            )
        }
        // A service started with startForegroundService has to call startForeground promptly or
        // the system stops it. It shares NOTIFICATION_ID with ZecureForegroundService, whose
        // notification then replaces this one.
        startForeground(
            ZecureForegroundService.NOTIFICATION_ID,
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentTitle("ZecureVPN")
                .setContentText("A ligar...")
                .build()
        )
        val ovpnPath = intent?.getStringExtra("com.example.zecurevpn.extra.OVPN_PATH").orEmpty()
        val username = intent?.getStringExtra("com.example.zecurevpn.extra.USERNAME").orEmpty()
        val password = intent?.getStringExtra("com.example.zecurevpn.extra.PASSWORD").orEmpty()

        // This writes the runtime profile and an auth file holding the username and password.
        OpenVpnConfigPreparer.prepare(ovpnPath, username, password)
            .mapCatching { OpenVpnRuntimeLauncher.prepareRuntimeFiles(this, it).getOrThrow() }
            .onSuccess { files ->
                // ZecureForegroundService resets the connected flag when it starts, so it goes
                // before the engine, whose status broadcast sets it.
                ContextCompat.startForegroundService(
                    this,
                    Intent(this, ZecureForegroundService::class.java)
                )
                startService(
                    Intent(this, OpenVPNService::class.java)
                        .putExtra(OpenVPNService.EXTRA_CONFIG_PATH, files.runtimeConfigFile.absolutePath)
                )
            }
            .onFailure {
                Log.e("ZecureVPN", "ZecureVpnService: ${it.message}", it)
                // On any failure no engine is started and this service stops.
                stopSelf()
            }

        // If the system kills the service, it is not recreated without a fresh start intent.
        return START_NOT_STICKY
    }
}
