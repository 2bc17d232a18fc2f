// STAND-IN for the OpenVPN engine's status service: the app only ever stops it, so it is empty.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

class OpenVPNStatusService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
