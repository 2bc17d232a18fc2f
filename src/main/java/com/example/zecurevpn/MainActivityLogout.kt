/*
 * Logs out from MainActivity. It first tears down any active VPN connection, then clears the
 * stored session and resets the Compose login state so the UI returns to signed out.
 */
package com.example.zecurevpn

import android.content.Intent
import androidx.compose.runtime.MutableState
import com.example.zecurevpn.vpn.ZecureForegroundService
import kotlinx.coroutines.delay

// ═════════════════════════════════════════════════════════════════
//  LOG OUT
// ═════════════════════════════════════════════════════════════════
internal suspend fun MainActivity.logOut(
    loggedIn: MutableState<Boolean>,
    loginError: MutableState<String?>
) {
    if (connectedState) {
        embeddedVpnManager.disconnect()
        // Any exception from startService is swallowed, so the logout still finishes.
        try {
            startService(Intent(this, ZecureForegroundService::class.java).apply {
                action = ZecureForegroundService.ACTION_STOP_VPN
            })
        } catch (_: Exception) { }
        // Suspends for 350 ms before the session is cleared.
        delay(350)
    }
    connectedState = false
    sessionManager.setConnected(false)
    sessionManager.clearSession()
    refreshUiFromSession()
    loggedIn.value = false
    loginError.value = null
}
