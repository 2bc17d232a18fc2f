/*
 * Logs out: if a VPN is connected, it disconnects the embedded manager, sends a stop action to the
 * foreground service and pauses 350 ms, then marks the session disconnected, clears it, refreshes
 * the UI and resets the login state.
 */
package com.example.zecurevpn

import android.content.Intent
import androidx.compose.runtime.MutableState
import com.example.zecurevpn.vpn.ZecureForegroundService
import kotlinx.coroutines.delay

internal suspend fun TvActivity.logoutAndClearSession(
    loggedIn: MutableState<Boolean>,
    loginError: MutableState<String?>
) {
    if (connectedState) {
        embeddedVpnManager.disconnect()

        try {
            val stopIntent = Intent(
                this,
                ZecureForegroundService::class.java
            ).apply {
                action = ZecureForegroundService.ACTION_STOP_VPN
            }

            // Any exception from starting the service is swallowed, so logout still completes.
            startService(stopIntent)
        } catch (e: Exception) {
        }

        delay(350)
    }

    connectedState = false
    sessionManager.setConnected(false)
    sessionManager.clearSession()
    refreshUiFromSession()

    loggedIn.value = false
    loginError.value = null
}
