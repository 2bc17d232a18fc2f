/*
 * Drives MainActivity end to end under Robolectric through the Compose test rule, against the stub
 * server. Each test covers one flow: login, the home addresses, the VPN consent and the chain of
 * services a connect starts, disconnect, logout, and the notification prompt. Android's side is
 * played by hand. Consent results are delivered with receiveResult after
 * ShadowVpnService.setPrepareResult(null), and each service the app asks to start is created and
 * run with runNextStartedService, in the order the app queued them. Values such as "vpn-ana",
 * "Lisboa" and the addresses are what the app stores from the stub server's replies for these
 * logins.
 */
package com.example.zecurevpn

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.vpn.ZecureForegroundService
import com.example.zecurevpn.vpn.service.ZecureVpnService
import de.blinkt.openvpn.core.OpenVPNService
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 runs this rule outside the compose rule, so the stub server is up before the
     * activity launches.
     */
    @get:Rule(order = 0)
    val stubs = stubServerRule()

    /**
     * Launches MainActivity before each test.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read through a getter, so each use gets the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new SessionManager on each access reads what the app has stored at that moment.
     */
    private val session get() = SessionManager(app)

    private fun logIn(username: String, password: String) {
        compose.onNodeWithText("Utilizador").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("ENTRAR").performClick()
    }

    /** The VPN consent the app asks for, past the notification permission asked at launch. */
    private fun vpnConsentRequest(): ShadowActivity.IntentForResult {
        // The launch-time notification request is also started for a result. The loop takes each
        // queued request and skips permission requests until the consent intent comes up.
        var request: ShadowActivity.IntentForResult? = null
        waitFor(compose) {
            request = shadowOf(compose.activity).nextStartedActivityForResult
            request != null && request!!.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS
        }
        return request!!
    }

    /** Taps "LIGAR VPN", gives consent and runs the services the app starts, as Android would. */
    private fun connect() {
        compose.onNodeWithText("LIGAR VPN").performClick()
        val consent = vpnConsentRequest()
        // With a null prepare result, VpnService.prepare reports consent as already given, so
        // after RESULT_OK the app goes on instead of asking again.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Waits until the app has queued its first service start before running the services by
        // hand.
        waitFor(compose) { shadowOf(app).peekNextStartedService() != null }
        runNextStartedService() // ZecureVpnService
        runNextStartedService() // ZecureForegroundService
        runNextStartedService() // the engine
        compose.waitForText("DESLIGAR VPN")
    }

    @Test
    fun logInStoresTheSessionAndProfileThenShowsHome() {
        // With no stored session, the login screen is shown first.
        compose.onNodeWithText("Iniciar sessao").assertExists()
        logIn("ana", "segredo123")
        compose.waitForText("TERMINAR SESSÃO")

        assertEquals("ana", session.getUsername())
        assertEquals("vpn-ana", session.getVpnUsername())
        assertEquals("vpnpass-ana", session.getVpnPassword())
        assertEquals("Lisboa", session.getServerDisplayName())
        assertEquals("PT", session.getServerCountryCode())
        // The stored path names a file holding the profile content from the backend.
        assertTrue(File(session.getOvpnPath()).readText().contains("remote 192.0.2.10 1194"))
    }

    @Test
    fun logInRefusesABlankFieldAndShowsTheBackendsMessage() {
        compose.onNodeWithText("Utilizador").performTextInput("ana")
        compose.onNodeWithText("ENTRAR").performClick()
        // Lets the looper and Compose settle once, so the button's state after the tap is what is
        // checked.
        waitFor(compose) { true }
        // Nothing was sent: no request started (the button would show its progress instead).
        compose.onNodeWithText("ENTRAR").assertExists()

        // With both fields filled, the request goes out. The stub rejects this password, and its
        // message is shown as sent while nothing is stored.
        compose.onNodeWithText("Password").performTextInput("errada")
        compose.onNodeWithText("ENTRAR").performClick()
        compose.waitForText("Utilizador ou password inválidos.")
        assertFalse(session.isLoggedIn())
    }

    @Test
    fun homeShowsTheOriginalAddressWithItsCountry() {
        logIn("ana", "segredo123")
        // The original address is looked up after login, so the test waits for it before checking
        // the composed line.
        compose.waitForText("203.0.113.45")
        compose.onNodeWithText("IP original: \uD83C\uDDEA\uD83C\uDDF8 Spain · 203.0.113.45").assertExists()
    }

    @Test
    fun connectRunsTheTunnelAfterConsentAndShowsTheVpnAddress() {
        logIn("ana", "segredo123")
        compose.waitForText("203.0.113.45")

        compose.onNodeWithText("LIGAR VPN").performClick()
        val refused = vpnConsentRequest()
        // A refused consent shows a toast and leaves the button as it was, so a second tap asks
        // again.
        shadowOf(compose.activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permissão VPN recusada", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("LIGAR VPN").performClick()
        val consent = vpnConsentRequest()
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals("A ligar VPN...", ShadowToast.getTextOfLatestToast())

        // peek leaves the intent queued, so runNextStartedService below can still take it and run
        // it.
        val started = shadowOf(app).peekNextStartedService()
        assertEquals(ZecureVpnService::class.java.name, started.component!!.className)
        assertEquals(session.getOvpnPath(), started.getStringExtra("com.example.zecurevpn.extra.OVPN_PATH"))
        assertEquals("vpn-ana", started.getStringExtra("com.example.zecurevpn.extra.USERNAME"))
        assertEquals("vpnpass-ana", started.getStringExtra("com.example.zecurevpn.extra.PASSWORD"))
        assertEquals("Lisboa", started.getStringExtra("com.example.zecurevpn.extra.SERVER_NAME"))
        // ZecureVpnService must call startForeground as soon as it runs. Its notification id,
        // channel and "A ligar..." text are checked.
        val vpnService = shadowOf(runNextStartedService())
        assertEquals(1001, vpnService.lastForegroundNotificationId)
        assertEquals("zecurevpn_channel", vpnService.lastForegroundNotification.channelId)
        assertEquals("A ligar...", vpnService.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

        // The runtime files live under cacheDir. A bare auth-user-pass line is rewritten to point
        // at auth.txt, which holds the username and password on two lines.
        val runtime = File(app.cacheDir, "openvpn_runtime")
        assertEquals("vpn-ana\nvpnpass-ana\n", File(runtime, "auth.txt").readText())
        assertTrue(File(runtime, "runtime.ovpn").readText().contains("auth-user-pass ${File(runtime, "auth.txt").absolutePath}"))
        // The foreground service is queued before the engine, in the order ZecureVpnService starts
        // them.
        assertEquals(ZecureForegroundService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        runNextStartedService()
        assertEquals(OpenVPNService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        runNextStartedService()

        // The VPN line fills in only after the engine service has run and the new address has been
        // located.
        compose.waitForText("IP VPN: \uD83C\uDDF5\uD83C\uDDF9 Portugal · 192.0.2.10")
        compose.onNodeWithText("DESLIGAR VPN").assertExists()
        assertTrue(session.isConnected())
    }

    @Test
    fun toggleFetchesTheProfileAgainWhenSomethingIsMissing() {
        // The stub gives this account no ovpn file, so the stored path stays empty and a tap on
        // connect ends in a toast.
        logIn("eva", "senha789")
        compose.waitForText("TERMINAR SESSÃO")
        assertEquals("", session.getOvpnPath())
        compose.onNodeWithText("LIGAR VPN").performClick()
        waitFor(compose) { ShadowToast.getTextOfLatestToast() == "Backend não devolveu ficheiro OVPN" }

        // This switches to an account with a profile but blank VPN credentials. The tap must fetch
        // the profile again, storing credentials and a file, before it reaches the consent
        // request.
        session.saveLogin("ana", "segredo123")
        session.saveVpnCredentials("", "")
        compose.onNodeWithText("LIGAR VPN").performClick()
        vpnConsentRequest()
        assertEquals("vpn-ana", session.getVpnUsername())
        assertTrue(File(session.getOvpnPath()).exists())
    }

    @Test
    fun disconnectStopsTheTunnelAndShowsHomeDisconnected() {
        logIn("ana", "segredo123")
        compose.waitForText("203.0.113.45")
        connect()

        compose.onNodeWithText("DESLIGAR VPN").performClick()
        waitFor(compose) { ShadowToast.getTextOfLatestToast() == "VPN desligada" }
        // Drains every stop the app made. The VPN service and the engine must both be among them,
        // in any order.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()
        assertTrue(stopped.containsAll(listOf(ZecureVpnService::class.java.name, OpenVPNService::class.java.name)))
        val stop = shadowOf(app).peekNextStartedService()
        // The foreground service gets the stop action, and running it queues the engine's
        // disconnect action next.
        assertEquals(ZecureForegroundService.ACTION_STOP_VPN, stop.action)
        runNextStartedService()
        assertEquals("de.blinkt.openvpn.DISCONNECT_VPN", shadowOf(app).peekNextStartedService().action)
        runNextStartedService()

        compose.waitForText("LIGAR VPN")
        compose.onNodeWithText("IP VPN: --").assertExists()
        assertFalse(session.isConnected())
    }

    @Test
    fun logOutWhileConnectedTearsDownTheTunnelAndClearsTheSession() {
        logIn("ana", "segredo123")
        compose.waitForText("203.0.113.45")
        connect()

        compose.onNodeWithText("TERMINAR SESSÃO").performClick()
        compose.waitForText("Iniciar sessao")
        // Logout while connected sends the same stop action as the disconnect button, and then
        // clears the stored session.
        assertEquals(ZecureForegroundService.ACTION_STOP_VPN, shadowOf(app).nextStartedService.action)
        assertFalse(session.isLoggedIn())
        assertFalse(session.isConnected())
        assertEquals("", session.getUsername())
    }

    private fun refuseNotificationsThenLogIn() {
        // The POST_NOTIFICATIONS request is made at launch. Denying it makes the app show the
        // settings prompt after login.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        logIn("ana", "segredo123")
        compose.waitForText("Enable Notifications")
    }

    @Test
    fun refusedNotificationsOfferTheSettingsOnce() {
        refuseNotificationsThenLogIn()
        compose.onNodeWithText("Later").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Enable Notifications").assertDoesNotExist()

        // After "Later", the app does not ask again: a recreated activity makes no permission
        // request.
        compose.activityRule.scenario.recreate()
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
    }

    @Test
    fun openSettingsOpensTheAppsNotificationSettings() {
        refuseNotificationsThenLogIn()
        compose.onNodeWithText("Open Settings").performClick()
        val settings = shadowOf(compose.activity).nextStartedActivity
        // The intent opens this app's own notification settings, named by package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Opening the settings also dismisses the prompt.
        compose.onNodeWithText("Enable Notifications").assertDoesNotExist()
    }
}
