/*
 * Checks how the app's VPN services and status receivers keep SessionManager's connected flag and
 * server details in step with VPN_STATUS broadcasts. The status helper builds broadcasts with the
 * engine's action, restricted to the app's package, carrying the status level, the detailed state
 * and the log text. One test taps the foreground notification's Desligar action, and one starts
 * the VPN service with a profile path that does not exist. The others send connected, failed and
 * disconnected statuses, both to the receiver declared in the manifest and to the foreground
 * service's own receiver, and check how the server address is taken from the log message.
 */
package com.example.zecurevpn

import android.app.Notification
import android.content.Intent
import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.vpn.ZecureForegroundService
import com.example.zecurevpn.vpn.receiver.VpnStatusReceiver
import com.example.zecurevpn.vpn.service.ZecureVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnServicesTest {
    /**
     * The stubServerRule rule is applied around each test.
     */
    @get:Rule
    val stubs = stubServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a new SessionManager over the application, so values written by the code
     * under test are read back through a new instance.
     */
    private val session get() = SessionManager(app)

    private fun status(level: String, detail: String, log: String = "") =
        Intent("de.blinkt.openvpn.VPN_STATUS").setPackage(app.packageName)
            .putExtra("status", level).putExtra("detailstatus", detail).putExtra("logmessage", log)

    private val connected = status("LEVEL_CONNECTED", "CONNECTED", "SUCCESS,10.8.0.2,192.0.2.10,1194")
    private val authFailed = status("LEVEL_AUTH_FAILED", "AUTH_FAILED")
    private val disconnected = status("LEVEL_NOTCONNECTED", "DISCONNECTED")

    @Test
    fun foregroundNotificationsDesligarActionStopsTheVpn() {
        // Creating the service and sending it one start command (startId 1) makes it post its
        // foreground notification, which the checks below read.
        val service = Robolectric.buildService(ZecureForegroundService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("A ligar...", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val action = notification.actions.single()
        assertEquals("Desligar", action.title)

        session.setConnected(true)
        // The saved intent from the action's PendingIntent is replayed through onStartCommand as
        // startId 2, the way a tap on the action would deliver it.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
        assertFalse(session.isConnected())
        // Disconnecting is expected to start a service with the engine's DISCONNECT_VPN action.
        assertEquals("de.blinkt.openvpn.DISCONNECT_VPN", shadowOf(app).nextStartedService.action)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun vpnServiceStopsItselfWhenTheProfileCannotBePrepared() {
        val intent = Intent(app, ZecureVpnService::class.java)
            .putExtra("com.example.zecurevpn.extra.OVPN_PATH", "/missing.ovpn")
        val service = Robolectric.buildService(ZecureVpnService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // With no readable profile, the service must stop itself without starting any other
        // service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun statusBroadcastsSetTheConnectedFlag() {
        // VpnStatusReceiver, declared in the manifest.
        app.sendBroadcast(connected)
        // The manifest receiver writes to the session after the broadcast is sent, so these checks
        // wait for the new state instead of asserting it at once.
        waitFor { session.isConnected() && session.getCurrentVpnPublicIp() == "192.0.2.10" }
        // The country name is looked up from the stored server address.
        assertEquals("Portugal", session.getCurrentVpnCountryName())
        app.sendBroadcast(authFailed)
        waitFor { !session.isConnected() }
        app.sendBroadcast(connected)
        waitFor { session.isConnected() }
        app.sendBroadcast(disconnected)
        waitFor { !session.isConnected() }

        // The foreground service's own receiver.
        val service = Robolectric.buildService(ZecureForegroundService::class.java).create().get()
        // The service registers its receiver at runtime, so it is found by a class name that
        // begins with the service's name; single fails unless exactly one such receiver exists.
        val own = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .single { it.javaClass.name.startsWith(ZecureForegroundService::class.java.name) }
        // Calling onReceive directly runs it at once, so plain assertions are enough here.
        own.onReceive(service, connected)
        assertTrue(session.isConnected())
        own.onReceive(service, authFailed)
        assertFalse(session.isConnected())
        own.onReceive(service, connected)
        own.onReceive(service, disconnected)
        assertFalse(session.isConnected())
    }

    @Test
    fun receiverTakesTheServerAddressFromTheLogMessage() {
        fun serverAddressFor(detail: String, log: String): String {
            // The stored IP is cleared first, so the wait below can only end on the address taken
            // from this broadcast.
            session.clearCurrentVpnPublicInfo()
            app.sendBroadcast(status("LEVEL_CONNECTED", detail, log))
            waitFor { session.getCurrentVpnPublicIp().isNotBlank() }
            return session.getCurrentVpnPublicIp()
        }
        // The management STATE fields: the remote address is the third, not the tunnel's.
        assertEquals("192.0.2.10", serverAddressFor("CONNECTED", "SUCCESS,10.8.0.2,192.0.2.10,1194"))
        // No address there: the second address in the text.
        assertEquals("198.51.100.20", serverAddressFor("CONNECTED", "SUCCESS,10.8.0.2,vpn.example.net,1194,198.51.100.20"))
        // A single address in the text.
        assertEquals("198.51.100.20", serverAddressFor("", "connected to 198.51.100.20"))
    }
}
