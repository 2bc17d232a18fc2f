/*
 * Hosts the Compose UI and shows either a login screen or a home screen. It copies connection and
 * public-IP data kept by SessionManager into Compose state fields. The IP refresh methods resolve
 * the current public address, save it to the session, then call refreshUiFromSession, which copies
 * the stored values into state and works out the server label. The connection flag is read again
 * from the session in onCreate, in onResume, and when the in-app refresh broadcast arrives; the
 * receiver for that broadcast is registered only between onStart and onStop. VPN consent results
 * and connect outcomes go through vpnPermissionLauncher and handleVpnResult, which keep
 * connectedState and the session's connected flag matching.
 */
package com.example.zecurevpn

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.zecurevpn.data.remote.PublicIpInfo
import com.example.zecurevpn.data.remote.PublicIpResolver
import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.ui.home.HomeScreen
import com.example.zecurevpn.ui.login.LoginScreen
import com.example.zecurevpn.ui.theme.ZecureVPNTheme
import com.example.zecurevpn.vpn.EmbeddedVpnConfig
import com.example.zecurevpn.vpn.EmbeddedVpnManager
import com.example.zecurevpn.vpn.EmbeddedVpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Action of the refresh broadcast; the receiver's filter matches only this action, and the
         * receiver also checks it again itself.
         */
        private const val ACTION_UI_REFRESH =
            "com.example.zecurevpn.ACTION_UI_REFRESH"
    }

    /**
     * Both lateinit fields are assigned in onCreate, so any code that reads them earlier must
     * check isInitialized first.
     */
    internal lateinit var embeddedVpnManager: EmbeddedVpnManager
    internal lateinit var sessionManager: SessionManager
    /**
     * Holds the config while the system VPN consent screen is open; whatever launches
     * vpnPermissionLauncher must set it first, because the callback reads it and then clears it.
     */
    internal var pendingVpnConfig: EmbeddedVpnConfig? = null

    /**
     * Prevents registering twice and prevents unregistering a receiver that was never registered.
     */
    private var uiRefreshReceiverRegistered = false
    /**
     * Backed by mutableStateOf so that setting it recomposes the content and shows or hides the
     * dialog.
     */
    private var showNotificationSettingsDialog by mutableStateOf(false)

    /**
     * Drives HomeScreen and decides which branch refreshUiFromSession takes.
     */
    internal var connectedState by mutableStateOf(false)

    private var serverNameState by mutableStateOf("")
    private var serverFlagState by mutableStateOf("")

    private var originalPublicIpState by mutableStateOf("")
    private var originalCountryNameState by mutableStateOf("")
    /**
     * "??" is the flag shown when none is known; refreshUiFromSession also turns a blank stored
     * flag into "??".
     */
    private var originalCountryFlagState by mutableStateOf("??")

    /**
     * The VPN-side fields are cleared in state whenever the app is disconnected.
     */
    private var vpnPublicIpState by mutableStateOf("")
    private var vpnCountryNameState by mutableStateOf("")
    private var vpnCountryFlagState by mutableStateOf("??")

    private val uiRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            // Skips other actions, and skips broadcasts that arrive before onCreate has assigned
            // sessionManager, since reading an unassigned lateinit would throw.
            if (
                intent?.action != ACTION_UI_REFRESH ||
                !::sessionManager.isInitialized
            ) {
                return
            }

            Log.d("ZecureVPN", "MAIN ACTION_UI_REFRESH received")

            // connectedState is set first because refreshUiFromSession branches on it.
            connectedState = sessionManager.isConnected()
            refreshUiFromSession()

            // Starts polling only when no VPN IP is stored yet, so repeated broadcasts do not each
            // start a lookup of up to 12 attempts.
            if (connectedState && sessionManager.getCurrentVpnPublicIp().isBlank()) {
                lifecycleScope.launch {
                    refreshCurrentVpnPublicNetworkInfo()
                }
            }
        }
    }

    private val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            sessionManager.setNotificationPermissionAsked(true)
            // Stores both the prompt and its answer, so checkNotificationPermissionOnFirstLaunch
            // will not prompt again.
            sessionManager.setNotificationPermissionDenied(!granted)

            if (!granted) {
                // Offers a route to the system settings, since the permission can no longer be
                // granted from inside the app.
                showNotificationSettingsDialog = true
            }
        }

    internal val vpnPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val config = pendingVpnConfig

            // Needs both the user's consent and a pending config; when the config is null, the
            // refusal toast is shown even if consent was given.
            if (result.resultCode == RESULT_OK && config != null) {
                val vpnResult = embeddedVpnManager.connect(config)
                handleVpnResult(vpnResult)
            } else {
                Toast.makeText(
                    this,
                    "Permissão VPN recusada",
                    Toast.LENGTH_LONG
                ).show()
            }

            // Cleared in both branches so that a later consent result cannot reuse an old config.
            pendingVpnConfig = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing zero for both animations turns off the transition animation.
        overridePendingTransition(0, 0)
        enableEdgeToEdge()

        // Must run before anything below reads the session.
        sessionManager = SessionManager(this)
        embeddedVpnManager = EmbeddedVpnManager(this)

        // connectedState is still false at this point, so this call takes the disconnected branch
        // and blanks the VPN fields; onResume, which follows, derives the UI again using the real
        // flag.
        refreshUiFromSession()
        connectedState = sessionManager.isConnected()

        checkNotificationPermissionOnFirstLaunch()

        // Looks up the VPN-side IP when already connected, and the original IP otherwise.
        lifecycleScope.launch {
            if (connectedState) {
                refreshCurrentVpnPublicNetworkInfo()
            } else {
                refreshOriginalPublicNetworkInfo()
            }
        }

        setContent {
            ZecureVPNTheme {
                // rememberSaveable keeps these values across configuration changes; the initial
                // login state comes from the session.
                val isLoggedIn = rememberSaveable {
                    mutableStateOf(sessionManager.isLoggedIn())
                }

                val loginLoading = rememberSaveable {
                    mutableStateOf(false)
                }

                val loginError = rememberSaveable {
                    mutableStateOf<String?>(null)
                }

                if (!isLoggedIn.value) {
                    LoginScreen(
                        isLoading = loginLoading.value,
                        errorMessage = loginError.value,
                        onLoginClick = { username, password ->
                            if (
                                username.isBlank() ||
                                password.isBlank()
                            ) {
                                // Blank input is rejected here, before any network call; the check
                                // that follows also ignores taps while a login is already running.
                                loginError.value =
                                    "Preenche utilizador e password."

                                return@LoginScreen
                            }
                            if (loginLoading.value) return@LoginScreen

                            loginLoading.value = true
                            loginError.value = null

                            lifecycleScope.launch {
                                // Receives the state holders so it can switch screens, show an
                                // error and clear the loading flag.
                                loginAndConnect(
                                    username = username,
                                    password = password,
                                    loggedIn = isLoggedIn,
                                    loginError = loginError,
                                    loginLoading = loginLoading
                                )
                            }
                        }
                    )
                } else {
                    // Reads only the activity-level state fields, so each assignment to them in
                    // refreshUiFromSession shows up here.
                    HomeScreen(
                        isConnected = connectedState,
                        selectedServerName = serverNameState,
                        selectedServerFlag = serverFlagState,
                        originalPublicIp = originalPublicIpState,
                        originalCountryName = originalCountryNameState,
                        originalCountryFlag = originalCountryFlagState,
                        vpnPublicIp = vpnPublicIpState,
                        vpnCountryName = vpnCountryNameState,
                        vpnCountryFlag = vpnCountryFlagState,
                        onConnectToggle = {
                            lifecycleScope.launch {
                                // Runs in lifecycleScope, so the work is cancelled when the
                                // activity is destroyed.
                                toggleVpn()
                            }
                        },
                        onLogoutClick = {
                            lifecycleScope.launch {
                                logOut(
                                    loggedIn = isLoggedIn,
                                    loginError = loginError
                                )
                            }
                        }
                    )

                    // The flag is set from the notification permission callback; the dialog is
                    // shown only on the logged-in branch.
                    if (showNotificationSettingsDialog) {
                        NotificationSettingsDialog(
                            onDismiss = {
                                showNotificationSettingsDialog = false
                            },
                            onOpenSettings = {
                                showNotificationSettingsDialog = false
                                openNotificationSettings()
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Broadcasts sent while the activity is stopped are missed; onResume makes up for this by
        // reading the session again.
        registerUiRefreshReceiver()
    }

    override fun onStop() {
        unregisterUiRefreshReceiver()
        super.onStop()
    }

    private fun registerUiRefreshReceiver() {
        if (uiRefreshReceiverRegistered) return

        val filter = IntentFilter(ACTION_UI_REFRESH)

        // The export flag argument exists from API 33; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app or the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                uiRefreshReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(uiRefreshReceiver, filter)
        }

        uiRefreshReceiverRegistered = true
    }

    private fun unregisterUiRefreshReceiver() {
        if (!uiRefreshReceiverRegistered) return

        // Any exception from unregistering is swallowed, and the flag is reset either way.
        runCatching {
            unregisterReceiver(uiRefreshReceiver)
        }

        uiRefreshReceiverRegistered = false
    }

    /**
     * When the resolver returns null, nothing is saved or refreshed, so the values stored before
     * are kept.
     */
    internal suspend fun refreshOriginalPublicNetworkInfo() {
        val info =
            PublicIpResolver.resolveCurrentPublicIp()
                ?: return

        sessionManager.saveOriginalPublicInfo(
            ip = info.ip,
            countryName = info.countryName,
            countryFlag = info.flag
        )

        refreshUiFromSession()
    }

    // Polls up to 12 times, one second apart, until the public IP differs from the original one.
    internal suspend fun refreshCurrentVpnPublicNetworkInfo() {
        // This is the pre-VPN address, used to tell whether traffic now leaves through the tunnel.
        val originalIp =
            sessionManager.getOriginalPublicIp()

        var lastInfo: PublicIpInfo? = null

        repeat(12) { attempt ->
            val info =
                PublicIpResolver.resolveCurrentPublicIp()

            // A null or blank result counts as a failed attempt.
            if (info != null && info.ip.isNotBlank()) {
                lastInfo = info

                // An address different from the original is taken as the VPN exit address and ends
                // the loop early.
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

            // There is no delay after the twelfth attempt (index 11), so the waiting between
            // attempts adds up to at most 11 seconds.
            if (attempt < 11) {
                delay(1000L)
            }
        }

        // After 12 attempts without a change, the last non-blank result is saved even if it equals
        // the original IP; if every attempt failed, the stored VPN IP stays as it was.
        lastInfo?.let {
            sessionManager.saveCurrentVpnPublicInfo(
                ip = it.ip,
                countryName = it.countryName,
                countryFlag = it.flag
            )
        }

        // Runs in every case, so "A obter..." is replaced once a VPN IP exists in the session.
        refreshUiFromSession()
    }

    /**
     * Example: when connected, with a stored VPN IP but a blank country, the label becomes
     * "Servidor VPN" and the flag becomes "??"; when connected with no IP stored, the label is "A
     * obter..."; when disconnected, the label is "VPN desligado".
     */
    internal fun refreshUiFromSession() {
        originalPublicIpState =
            sessionManager.getOriginalPublicIp()

        originalCountryNameState =
            sessionManager.getOriginalCountryName()

        originalCountryFlagState =
            sessionManager.getOriginalCountryFlag()
                .ifBlank { "??" }

        vpnPublicIpState =
            sessionManager.getCurrentVpnPublicIp()

        vpnCountryNameState =
            sessionManager.getCurrentVpnCountryName()

        vpnCountryFlagState =
            sessionManager.getCurrentVpnCountryFlag()
                .ifBlank { "??" }

        if (connectedState) {
            if (vpnPublicIpState.isNotBlank()) {
                serverNameState =
                    vpnCountryNameState
                        .ifBlank { "Servidor VPN" }

                serverFlagState =
                    vpnCountryFlagState
            } else {
                serverNameState = "A obter..."
                serverFlagState = "??"
            }
        } else {
            serverNameState = "VPN desligado"
            serverFlagState = "??"

            // Only the on-screen state is cleared here; the values stored in the session are left
            // unchanged.
            vpnPublicIpState = ""
            vpnCountryNameState = ""
            vpnCountryFlagState = "??"
        }
    }

    /**
     * Maps each VPN state onto connectedState and the session flag, so the two stay matching.
     */
    internal fun handleVpnResult(vpnResult: EmbeddedVpnState) {
        when (vpnResult) {
            is EmbeddedVpnState.Connected -> {
                connectedState = true
                sessionManager.setConnected(true)

                // Polling runs in the background, so the toast below appears at once.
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
                // A failure counts as disconnected, and the message is shown as given.
                connectedState = false
                sessionManager.setConnected(false)

                Toast.makeText(
                    this,
                    vpnResult.message,
                    Toast.LENGTH_LONG
                ).show()
            }

            // Connecting leaves connectedState and the session flag unchanged.
            EmbeddedVpnState.Connecting -> {
                Toast.makeText(
                    this,
                    "A ligar VPN...",
                    Toast.LENGTH_LONG
                ).show()
            }

            EmbeddedVpnState.Idle -> {
                connectedState = false
                sessionManager.setConnected(false)
            }

            // Preparing and PermissionRequired are both treated as disconnected.
            EmbeddedVpnState.Preparing -> {
                connectedState = false
                sessionManager.setConnected(false)

                Toast.makeText(
                    this,
                    "A preparar VPN...",
                    Toast.LENGTH_SHORT
                ).show()
            }

            EmbeddedVpnState.PermissionRequired -> {
                connectedState = false
                sessionManager.setConnected(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Guards against reading the lateinit field before onCreate has assigned it.
        if (!::sessionManager.isInitialized) return

        connectedState = sessionManager.isConnected()
        refreshUiFromSession()

        if (connectedState) {
            // Once a VPN IP is stored, resuming does not fetch it again; when disconnected, the
            // original IP is fetched again on every resume.
            if (sessionManager.getCurrentVpnPublicIp().isBlank()) {
                lifecycleScope.launch {
                    refreshCurrentVpnPublicNetworkInfo()
                }
            }
        } else {
            lifecycleScope.launch {
                refreshOriginalPublicNetworkInfo()
            }
        }
    }

    private fun checkNotificationPermissionOnFirstLaunch() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        if (!::sessionManager.isInitialized) {
            return
        }

        // The user is prompted at most once, whatever they answered.
        if (sessionManager.hasAskedNotificationPermission()) {
            return
        }

        val alreadyGranted =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

        // When the permission is already granted, it is recorded as asked and not denied, and no
        // prompt is shown.
        if (alreadyGranted) {
            sessionManager.setNotificationPermissionAsked(true)
            sessionManager.setNotificationPermissionDenied(false)

            return
        }

        // The answer is handled in the notificationPermissionLauncher callback.
        notificationPermissionLauncher.launch(
            Manifest.permission.POST_NOTIFICATIONS
        )
    }

    private fun openNotificationSettings() {
        val intent =
            Intent().apply {
                // Opens this app's own notification page in the system settings.
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    packageName
                )
            }

        // If starting the notification settings screen throws, the app details screen is opened
        // instead.
        runCatching {
            startActivity(intent)
        }.onFailure {
            val fallbackIntent =
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts(
                        "package",
                        packageName,
                        null
                    )
                )

            startActivity(fallbackIntent)
        }
    }
}
