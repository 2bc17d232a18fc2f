/*
 * Android TV activity that shows VPN and public-IP status and keeps it in step with what
 * SessionManager has stored. Background coroutines call PublicIpResolver, save each result in
 * SessionManager, and then call refreshUiFromSession. That method copies the stored values into
 * the mutableStateOf fields that TvScreen renders. The saved connected flag decides which lookup
 * runs: while disconnected it is the original (non-VPN) address, and while connected it is the VPN
 * exit address. A receiver that is active between onStart and onStop repeats the same refresh on
 * request. The permission launcher connects with pendingVpnConfig and sends the outcome to
 * handleVpnResult.
 */
package com.example.zecurevpn

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.example.zecurevpn.data.remote.PublicIpInfo
import com.example.zecurevpn.data.remote.PublicIpResolver
import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.ui.theme.ZecureVPNTheme
import com.example.zecurevpn.vpn.EmbeddedVpnConfig
import com.example.zecurevpn.vpn.EmbeddedVpnManager
import com.example.zecurevpn.vpn.EmbeddedVpnState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TvActivity : ComponentActivity() {

    companion object {
        /**
         * The receiver ignores any intent whose action is not exactly this string.
         */
        private const val ACTION_UI_REFRESH = "com.example.zecurevpn.ACTION_UI_REFRESH"
    }

    /**
     * Both managers are assigned in onCreate. The receiver and onResume check isInitialized so
     * they never touch sessionManager before that.
     */
    internal lateinit var sessionManager: SessionManager
    internal lateinit var embeddedVpnManager: EmbeddedVpnManager

    /**
     * This config waits for the user's VPN consent. The launcher callback reads it and then clears
     * it, so each consent result uses it at most once.
     */
    internal var pendingVpnConfig: EmbeddedVpnConfig? = null

    /**
     * Tracks registration so that unpaired onStart/onStop calls neither register twice nor
     * unregister a receiver that is not registered.
     */
    private var uiRefreshReceiverRegistered = false

    /**
     * These fields are Compose snapshot state, so every assignment here or in refreshUiFromSession
     * recomposes TvScreen.
     */
    internal var connectedState by mutableStateOf(false)
    private var serverNameState by mutableStateOf("")
    private var serverFlagState by mutableStateOf("")
    private var originalPublicIpState by mutableStateOf("")
    private var originalCountryNameState by mutableStateOf("")
    /**
     * A globe is the fallback flag whenever no country flag is known.
     */
    private var originalCountryFlagState by mutableStateOf("🌍")
    private var vpnPublicIpState by mutableStateOf("")
    private var vpnCountryNameState by mutableStateOf("")
    private var vpnCountryFlagState by mutableStateOf("🌍")

    /**
     * Re-reads the saved connected flag and shows the stored values at once. It then refreshes
     * whichever address matches the current state.
     */
    private val uiRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != ACTION_UI_REFRESH) return
            // Guards against a broadcast arriving before onCreate has created the session store.
            if (!::sessionManager.isInitialized) return

            connectedState = sessionManager.isConnected()
            refreshUiFromSession()

            // The lookups suspend with delays between attempts, so they run in lifecycleScope and
            // are cancelled along with the activity.
            lifecycleScope.launch {
                if (connectedState) {
                    refreshCurrentVpnPublicNetworkInfo()
                } else {
                    // The last VPN address is excluded so that a lookup still routed through the
                    // tunnel is not saved as the original IP.
                    refreshOriginalPublicNetworkInfoExcluding(
                        excludedIp = sessionManager.getCurrentVpnPublicIp(),
                        clearVpnInfoWhenDone = true
                    )
                }
            }
        }
    }

    internal val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val config = pendingVpnConfig

        // Connects only when consent was granted and a config is pending. A RESULT_OK that arrives
        // with no pending config also shows the refusal toast.
        if (result.resultCode == Activity.RESULT_OK && config != null) {
            val vpnResult = embeddedVpnManager.connect(config)
            handleVpnResult(vpnResult)
        } else {
            Toast.makeText(
                this,
                "Permissão VPN recusada",
                Toast.LENGTH_LONG
            ).show()
        }

        // Cleared in both branches, so a later result cannot reuse an old config.
        pendingVpnConfig = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before anything reads state, because every step below goes through these two
        // managers.
        sessionManager = SessionManager(this)
        embeddedVpnManager = EmbeddedVpnManager(this)

        // The saved flag is the starting point. No live VPN check is made here.
        connectedState = sessionManager.isConnected()

        if (!connectedState) {
            // The address the tunnel showed last. The lookups skip it so it is not taken as the
            // device's own IP.
            val lastVpnIp = sessionManager.getCurrentVpnPublicIp()

            // When the stored original IP is blank or equals the last VPN IP, it is looked up again
            // in the background; the page shows the stored values until the lookup ends. Otherwise
            // the stored value is shown at once and refreshed in the background.
            if (shouldBlockForRealOriginal(lastVpnIp)) {
                lifecycleScope.launch {
                    resolveOriginalPublicNetworkInfoBlockingExcluding(
                        excludedIp = lastVpnIp,
                        clearVpnInfoWhenDone = true
                    )
                }
            } else {
                refreshUiFromSession()
                lifecycleScope.launch {
                    refreshOriginalPublicNetworkInfoExcluding(
                        excludedIp = lastVpnIp,
                        clearVpnInfoWhenDone = true
                    )
                }
            }
        }

        // Runs in every case, so TvScreen starts from the stored values whatever the lookups do.
        refreshUiFromSession()

        // When connected, the VPN address is looked up only if none is stored. When disconnected,
        // this is a second original-IP lookup running alongside the one above, and each saves the
        // first non-excluded address it sees.
        lifecycleScope.launch {
            if (connectedState) {
                if (sessionManager.getCurrentVpnPublicIp().isBlank()) {
                    refreshCurrentVpnPublicNetworkInfo()
                }
            } else {
                val lastVpnIp = sessionManager.getCurrentVpnPublicIp()
                refreshOriginalPublicNetworkInfoExcluding(
                    excludedIp = lastVpnIp,
                    clearVpnInfoWhenDone = true
                )
            }
        }

        setContent {
            ZecureVPNTheme {
                // rememberSaveable keeps these values across configuration changes. The logged-in
                // flag starts from the stored session.
                val loggedIn = rememberSaveable {
                    mutableStateOf(sessionManager.isLoggedIn())
                }

                val loginLoading = rememberSaveable {
                    mutableStateOf(false)
                }

                val loginError = rememberSaveable {
                    mutableStateOf<String?>(null)
                }

                // Example: ("ana", "") only sets the error. A call while a login is in flight does
                // nothing. Otherwise loading is set and the error cleared before loginAndConnect
                // receives the three state holders to update.
                val onLogin = remember(loginError, loginLoading, loggedIn) {
                    { username: String, password: String ->
                        when {
                            username.isBlank() || password.isBlank() -> {
                                loginError.value = "Preenche utilizador e password."
                            }

                            loginLoading.value -> Unit

                            else -> {
                                loginLoading.value = true
                                loginError.value = null

                                lifecycleScope.launch {
                                    loginAndConnect(username, password, loggedIn, loginError, loginLoading)
                                }
                                // Makes every branch of the when evaluate to Unit, so the lambda
                                // returns Unit rather than the Job from launch.
                                Unit
                            }
                        }
                    }
                }

                // Uses the same choice as the broadcast receiver: the VPN address when connected,
                // otherwise the original address excluding the last VPN IP.
                val onRetry = remember {
                    {
                        lifecycleScope.launch {
                            if (connectedState) {
                                refreshCurrentVpnPublicNetworkInfo()
                            } else {
                                refreshOriginalPublicNetworkInfoExcluding(
                                    excludedIp = sessionManager.getCurrentVpnPublicIp(),
                                    clearVpnInfoWhenDone = true
                                )
                            }
                        }
                        Unit
                    }
                }

                val onLogout = remember {
                    {
                        lifecycleScope.launch {
                            logoutAndClearSession(loggedIn, loginError)
                        }
                        Unit
                    }
                }

                TvScreen(
                    loggedIn = loggedIn.value,
                    isLoginLoading = loginLoading.value,
                    loginErrorMessage = loginError.value,
                    initialUsername = sessionManager.getUsername(),
                    initialPassword = sessionManager.getPassword(),
                    connected = connectedState,
                    sessionUsername = sessionManager.getUsername(),
                    countryName = serverNameState,
                    countryFlag = serverFlagState,
                    originalCountryName = originalCountryNameState,
                    originalCountryFlag = originalCountryFlagState,
                    originalPublicIp = originalPublicIpState,
                    vpnCountryName = vpnCountryNameState,
                    vpnCountryFlag = vpnCountryFlagState,
                    vpnPublicIp = vpnPublicIpState,
                    onLogin = onLogin,
                    onToggleConnection = { lifecycleScope.launch { connectOrDisconnectVpn() } },
                    onLogout = onLogout
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the activity is started, so UI refresh broadcasts are handled only
        // in that window.
        registerUiRefreshReceiver()
    }

    override fun onStop() {
        // Unregisters before super.onStop, mirroring the registration that follows super.onStart.
        unregisterUiRefreshReceiver()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        if (!::sessionManager.isInitialized) return

        // Re-read on each resume, because broadcasts sent while the activity was stopped never
        // reached the receiver.
        connectedState = sessionManager.isConnected()

        if (!connectedState) {
            val lastVpnIp = sessionManager.getCurrentVpnPublicIp()

            // Same pattern as onCreate, without the check on the stored original IP.
            lifecycleScope.launch {
                refreshOriginalPublicNetworkInfoExcluding(
                    excludedIp = lastVpnIp,
                    clearVpnInfoWhenDone = true
                )
            }
        }

        refreshUiFromSession()

        lifecycleScope.launch {
            if (connectedState) {
                if (sessionManager.getCurrentVpnPublicIp().isBlank()) {
                    refreshCurrentVpnPublicNetworkInfo()
                }
            } else {
                val lastVpnIp = sessionManager.getCurrentVpnPublicIp()

                refreshOriginalPublicNetworkInfoExcluding(
                    excludedIp = lastVpnIp,
                    clearVpnInfoWhenDone = true
                )
            }
        }
    }

    private fun registerUiRefreshReceiver() {
        if (uiRefreshReceiverRegistered) return

        val filter = IntentFilter(ACTION_UI_REFRESH)

        // From API 33 the not-exported flag is passed so that only this app can deliver the
        // broadcast. Older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiRefreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(uiRefreshReceiver, filter)
        }

        uiRefreshReceiverRegistered = true
    }

    private fun unregisterUiRefreshReceiver() {
        if (!uiRefreshReceiverRegistered) return

        // runCatching swallows the exception unregisterReceiver throws for a receiver that is not
        // registered.
        runCatching {
            unregisterReceiver(uiRefreshReceiver)
        }

        // Reset even when unregistering threw, so the next onStart registers again.
        uiRefreshReceiverRegistered = false
    }

    // The stored original IP is unusable when missing or when it is really the last VPN IP.
    private fun shouldBlockForRealOriginal(lastVpnIp: String): Boolean {
        val originalIp = sessionManager.getOriginalPublicIp()
        return originalIp.isBlank() ||
                (lastVpnIp.isNotBlank() && originalIp == lastVpnIp)
    }

    internal suspend fun resolveOriginalPublicNetworkInfoBlockingExcluding(
        excludedIp: String,
        clearVpnInfoWhenDone: Boolean
    ) {
        // Suspends the caller, not its thread, until a usable original IP is found or all 30
        // attempts pass, up to about 30 resolver calls plus 29 delays of 1 to 1.5 s.
        coroutineScope {
            // Keeps the last non-null result, even one with a blank IP.
            var lastKnownInfo: PublicIpInfo? = null

            repeat(30) { attempt ->
                val info = PublicIpResolver.resolveCurrentPublicIp()

                if (info != null) {
                    lastKnownInfo = info
                }

                if (info != null && info.ip.isNotBlank()) {
                    // A match with the excluded IP waits 1.5 s, and return@repeat then moves to
                    // the next attempt without saving anything.
                    if (excludedIp.isNotBlank() && info.ip == excludedIp) {
                        // No wait is added after the final attempt, which is index 29.
                        if (attempt < 29) {
                            delay(1500)
                        }
                        return@repeat
                    }

                    sessionManager.saveOriginalPublicInfo(
                        ip = info.ip,
                        countryName = info.countryName,
                        countryFlag = info.flag
                    )

                    if (clearVpnInfoWhenDone) {
                        sessionManager.clearCurrentVpnPublicInfo()
                    }

                    refreshUiFromSession()
                    // Leaves the whole coroutineScope, so no further attempts run once a
                    // non-excluded IP is saved.
                    return@coroutineScope
                }

                if (attempt < 29) {
                    delay(1000)
                }
            }

            // After all 30 attempts fail, the UI is refreshed only if the last result was the
            // excluded IP. Nothing is saved, and the stored values stay on screen.
            if (lastKnownInfo != null && excludedIp.isNotBlank() && lastKnownInfo!!.ip == excludedIp) {
                refreshUiFromSession()
            }
        }
    }

    internal suspend fun refreshOriginalPublicNetworkInfoExcluding(
        excludedIp: String,
        clearVpnInfoWhenDone: Boolean
    ) {
        // Up to 20 attempts, 1 s apart. If every result is null, blank or the excluded IP, nothing
        // is saved and the UI is not refreshed.
        repeat(20) { attempt ->
            val info = PublicIpResolver.resolveCurrentPublicIp()

            if (info != null && info.ip.isNotBlank()) {
                // A blank excludedIp accepts the first non-blank address.
                if (excludedIp.isBlank() || info.ip != excludedIp) {
                    sessionManager.saveOriginalPublicInfo(
                        ip = info.ip,
                        countryName = info.countryName,
                        countryFlag = info.flag
                    )

                    if (clearVpnInfoWhenDone) {
                        sessionManager.clearCurrentVpnPublicInfo()
                    }

                    refreshUiFromSession()
                    return
                }
            }

            if (attempt < 19) {
                delay(1000)
            }
        }
    }

    /**
     * Tries up to 30 times, 1.5 s apart, until the address differs from lastVpnIp. On success it
     * saves that address as the original and clears the VPN info.
     */
    internal suspend fun refreshOriginalPublicNetworkInfoAfterDisconnect(lastVpnIp: String) {
        var lastKnownInfo: PublicIpInfo? = null

        repeat(30) { attempt ->
            val info = PublicIpResolver.resolveCurrentPublicIp()

            if (info != null && info.ip.isNotBlank()) {
                lastKnownInfo = info

                if (lastVpnIp.isBlank() || info.ip != lastVpnIp) {
                    sessionManager.saveOriginalPublicInfo(
                        ip = info.ip,
                        countryName = info.countryName,
                        countryFlag = info.flag
                    )

                    sessionManager.clearCurrentVpnPublicInfo()
                    refreshUiFromSession()
                    return
                }
            }

            if (attempt < 29) {
                delay(1500)
            }
        }

        if (lastKnownInfo != null && lastKnownInfo!!.ip.isNotBlank()) {
            val info = lastKnownInfo!!

            if (lastVpnIp.isBlank() || info.ip != lastVpnIp) {
                sessionManager.saveOriginalPublicInfo(
                    ip = info.ip,
                    countryName = info.countryName,
                    countryFlag = info.flag
                )

                sessionManager.clearCurrentVpnPublicInfo()
            }
        }

        // Runs whether or not an address was saved, so the screen always ends up showing the
        // stored values.
        refreshUiFromSession()
    }

    /**
     * Waits until the resolver reports an address different from the stored original, which is
     * taken as the VPN exit IP. It makes up to 30 attempts, 2 s apart. A blank original accepts
     * the first non-blank address.
     */
    internal suspend fun refreshCurrentVpnPublicNetworkInfo() {
        val originalIp = sessionManager.getOriginalPublicIp()
        var lastKnownInfo: PublicIpInfo? = null

        repeat(30) { attempt ->
            val info = PublicIpResolver.resolveCurrentPublicIp()

            if (info != null && info.ip.isNotBlank()) {
                lastKnownInfo = info

                if (info.ip != originalIp) {
                    sessionManager.saveCurrentVpnPublicInfo(
                        ip = info.ip,
                        countryName = info.countryName,
                        countryFlag = info.flag
                    )

                    refreshUiFromSession()
                    return
                }
            }

            if (attempt < 29) {
                delay(2000)
            }
        }

        if (lastKnownInfo != null && lastKnownInfo!!.ip.isNotBlank()) {
            val info = lastKnownInfo!!

            sessionManager.saveCurrentVpnPublicInfo(
                ip = info.ip,
                countryName = info.countryName,
                countryFlag = info.flag
            )
        }

        refreshUiFromSession()
    }

    /**
     * Copies the stored original and VPN values into the Compose state. It then derives the server
     * label and flag from connectedState.
     */
    internal fun refreshUiFromSession() {
        originalPublicIpState = sessionManager.getOriginalPublicIp()
        originalCountryNameState = sessionManager.getOriginalCountryName()
        originalCountryFlagState =
            sessionManager.getOriginalCountryFlag().ifBlank { "🌍" }

        vpnPublicIpState = sessionManager.getCurrentVpnPublicIp()

        vpnCountryNameState = sessionManager.getCurrentVpnCountryName()
        vpnCountryFlagState =
            sessionManager.getCurrentVpnCountryFlag().ifBlank { "🌍" }

        // Disconnected overrides the VPN fields just read, so a stored VPN address is never shown
        // while the VPN is off.
        if (!connectedState) {
            serverNameState = "VPN desligada"
            serverFlagState = "🌍"
            vpnPublicIpState = ""
            vpnCountryNameState = ""
            vpnCountryFlagState = "🌍"
            return
        }

        // Connected with a known address shows its country name, or "Servidor VPN" if the name is
        // blank. Connected without an address shows "A obter..." until
        // refreshCurrentVpnPublicNetworkInfo saves one.
        if (vpnPublicIpState.isNotBlank()) {
            serverNameState = vpnCountryNameState.ifBlank { "Servidor VPN" }
            serverFlagState =
                vpnCountryFlagState.ifBlank { "🌍" }
        } else {
            serverNameState = "A obter..."
            serverFlagState = "🌍"
        }
    }

    /**
     * Mirrors each VPN state into connectedState and the saved flag. Only Connected calls
     * refreshUiFromSession, so after the other states the server label and IP texts stay as they
     * were until the next refresh. Connecting leaves the flag unchanged.
     */
    internal fun handleVpnResult(vpnResult: EmbeddedVpnState) {
        when (vpnResult) {
            is EmbeddedVpnState.Connected -> {
                connectedState = true
                sessionManager.setConnected(true)
                // Clears the previous session's VPN address before the refresh, so the label shows
                // "A obter..." until the new exit IP is found.
                sessionManager.clearCurrentVpnPublicInfo()
                refreshUiFromSession()

                // The lookup runs after the flag is set, so refreshUiFromSession shows the new
                // address once it is found.
                lifecycleScope.launch {
                    refreshCurrentVpnPublicNetworkInfo()
                }

                Toast.makeText(
                    this,
                    "VPN ligada",
                    Toast.LENGTH_LONG
                ).show()
            }

            is EmbeddedVpnState.Error -> {
                connectedState = false
                sessionManager.setConnected(false)

                Toast.makeText(
                    this,
                    vpnResult.message,
                    Toast.LENGTH_LONG
                ).show()
            }

            is EmbeddedVpnState.Connecting -> {
                Toast.makeText(
                    this,
                    "A ligar VPN...",
                    Toast.LENGTH_LONG
                ).show()
            }

            is EmbeddedVpnState.Idle -> {
                // Idle, Preparing and PermissionRequired all count as disconnected, both in the UI
                // state and in the saved flag.
                connectedState = false
                sessionManager.setConnected(false)
            }

            is EmbeddedVpnState.Preparing -> {
                connectedState = false
                sessionManager.setConnected(false)

                Toast.makeText(
                    this,
                    "A preparar VPN...",
                    Toast.LENGTH_SHORT
                ).show()
            }

            is EmbeddedVpnState.PermissionRequired -> {
                connectedState = false
                sessionManager.setConnected(false)
            }
        }
    }
}
