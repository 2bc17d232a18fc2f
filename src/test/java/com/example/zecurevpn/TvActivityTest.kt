/*
 * Drives TvActivity under Robolectric in a television configuration, the way a remote does: D-pad
 * and centre key events, plus text typed as key events into whichever field has focus. The screen
 * is read through the Compose semantics tree, found from the window's decor view. Checks therefore
 * look at the focused node and the shown texts. Services the app starts are run by hand with
 * runNextStartedService. The stub server answers the login and address lookups, while two tests
 * swap in local sockets that either never answer or refuse.
 */
package com.example.zecurevpn

import android.app.Activity
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.zecurevpn.data.remote.AppVpnApi
import com.example.zecurevpn.data.remote.PublicIpResolver
import com.example.zecurevpn.data.repo.SessionManager
import com.example.zecurevpn.vpn.ZecureForegroundService
import com.example.zecurevpn.vpn.service.ZecureVpnService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.StubServer
import stubs.findRoot

/** Drives TvActivity as a remote does: D-pad and centre keys, and typing into the focused field. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvActivityTest {
    @get:Rule
    val stubs = stubServerRule()

    /**
     * Set by start, or directly by the last test, so stop can tear the activity down after every
     * test.
     */
    private lateinit var controller: ActivityController<TvActivity>
    private val activity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(app)

    private fun start() {
        // setup runs the activity up to resumed, and waitFor then lets queued work and Compose
        // settle.
        controller = Robolectric.buildActivity(TvActivity::class.java).setup()
        waitFor { true }
    }

    @After
    fun stop() {
        // Runs the lifecycle down to destroy, then lets queued work finish before the next test.
        controller.pause().stop().destroy()
        waitFor { true }
    }

    /**
     * Walks the unmerged tree depth first, so every child's text appears as its own entry.
     */
    private fun nodes(node: SemanticsNode = root()): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * Robolectric draws no frames, so the tree is read straight from the view's semantics owner.
     */
    private fun root() = findRoot(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode

    /**
     * A node with several text parts is joined with spaces into one entry.
     */
    private fun texts(node: SemanticsNode = root()) =
        nodes(node).mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }

    /**
     * single fails the test unless exactly one node holds focus.
     */
    private fun focusedTexts() =
        texts(nodes().single { it.config.getOrNull(SemanticsProperties.Focused) == true })

    private fun waitForText(text: String) = waitFor { texts().any { it.contains(text) } }

    /**
     * Android lays the screen out for each frame it draws, and a text field that takes focus reads
     * that layout. Robolectric draws no frames, so each key is preceded by the layout here.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut() = findRoot(activity.window.decorView)!!.measureAndLayoutForTest()

    /**
     * The key goes down and up, then the looper runs, so its effect is on screen before the next
     * check.
     */
    private fun press(keyCode: Int) {
        layOut()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        waitFor { true }
    }

    /** Types on a keyboard plugged into the TV: the keys go to whatever holds focus. */
    private fun type(text: String) {
        layOut()
        // Each character becomes the key events the virtual keyboard map gives for it.
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            .forEach { activity.dispatchKeyEvent(it) }
        waitFor { true }
    }

    /**
     * Reads the focused field's text as the field holds it. A password field gives one mask
     * character per typed character, as checked below.
     */
    private fun focusedField() =
        nodes().single { it.config.getOrNull(SemanticsProperties.Focused) == true }
            .config[SemanticsProperties.EditableText].text

    private fun logIn(username: String, password: String) {
        type(username)
        // Focus moves down from username to password to the button, so a login is type, down,
        // type, down, centre.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        type(password)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    /** Presses "LIGAR VPN", gives consent and runs the services the app starts, as Android would. */
    private fun connect() {
        // After login, focus lands on the connect button.
        assertEquals(listOf("LIGAR VPN"), focusedTexts())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The first activity started for a result is taken as the consent request.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(ZecureVpnService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)
        // Runs ZecureVpnService, then the foreground service and the engine that it starts.
        repeat(3) { runNextStartedService() }
        waitForText("DESLIGAR VPN")
    }

    @Test
    fun logInWithTheRemote() {
        start()
        assertEquals(listOf("Utilizador"), focusedTexts())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf("Password"), focusedTexts())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf("ENTRAR"), focusedTexts())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Pressing centre with both fields empty shows the fill-in message.
        waitForText("Preenche utilizador e password.")

        // Two presses of up bring focus back to the username field.
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        logIn("ana", "segredo")
        waitForText("Utilizador ou password inválidos.")

        // The password field keeps the rejected text, shown as seven mask characters for
        // "segredo". Typing "123" appends to it, making "segredo123", which the stub accepts.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("\u2022".repeat(7), focusedField())
        type("123")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitForText("Sessão: ana")
        // After login, the VPN page shows the session and the ready text, and the VPN credentials
        // are stored.
        assertTrue(texts().contains("Pronto para ligar"))
        assertEquals("vpn-ana", session.getVpnUsername())
    }

    @Test
    fun loginButtonTakesNoKeysWhileTheRequestRuns() {
        // A backend that takes the request and answers nothing until it is closed. While the
        // button's progress animation runs, the looper is stepped a task at a time.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Login posts to a socket that is never read, so the request stays open until the socket
        // closes.
        AppVpnApi.baseUrl = "http://127.0.0.1:${silent.localPort}"
        start()
        type("ana")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        type("segredo123")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        val looper = shadowOf(Looper.getMainLooper())
        fun stepUntil(condition: () -> Boolean) {
            // Runs one task per step and gives up after 200, rather than waiting on a looper the
            // animation keeps busy.
            repeat(200) { if (condition()) return else looper.runOneTask() }
            error("condition not reached")
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // The button shows its progress label while the request runs.
        stepUntil { focusedTexts() == listOf("A ENTRAR...") }
        // Up, pressed during the request, must not move focus off the busy button.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        repeat(10) { looper.runOneTask() }
        assertEquals(listOf("A ENTRAR..."), focusedTexts())

        // Closing the socket makes the request fail, which AppVpnApi turns into its generic
        // message. The button then gets its label and focus back.
        silent.close()
        waitForText("Erro ao ligar ao servidor VPN")
        assertEquals(listOf("ENTRAR"), focusedTexts())
    }

    @Test
    fun vpnPageConnectsAndDisconnects() {
        start()
        logIn("ana", "segredo123")
        waitForText("Sessão: ana")
        // Before connecting, the page shows the original country and address and a dash for the
        // VPN.
        assertTrue(texts().containsAll(listOf("Origem", "\uD83C\uDDEA\uD83C\uDDF8 Spain", "IP: 203.0.113.45", "IP VPN: --")))

        connect()
        waitForText("IP VPN: 192.0.2.10")
        assertTrue(texts().contains("\uD83C\uDDF5\uD83C\uDDF9 Portugal"))
        assertTrue(session.isConnected())

        // Clears the stored original address, so the page has to find it again after disconnect.
        session.saveOriginalPublicInfo("", "", "")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The toast and the stop action are already there when the key press returns.
        assertEquals("VPN desligada", ShadowToast.getTextOfLatestToast())
        assertEquals(ZecureForegroundService.ACTION_STOP_VPN, shadowOf(app).nextStartedService.action)
        waitForText("IP: 203.0.113.45")
        assertTrue(texts().containsAll(listOf("LIGAR VPN", "IP VPN: --")))
        assertFalse(session.isConnected())
    }

    @Test
    fun logOutTearsDownTheTunnelAndShowsTheLoginPage() {
        start()
        logIn("ana", "segredo123")
        waitForText("Sessão: ana")
        connect()

        // From the connect button, one press of down reaches logout.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf("TERMINAR SESSÃO"), focusedTexts())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitForText("ENTRAR")
        assertEquals(ZecureForegroundService.ACTION_STOP_VPN, shadowOf(app).nextStartedService.action)
        assertFalse(session.isLoggedIn())
        // Logout also clears the stored VPN credentials.
        assertEquals("", session.getVpnUsername())
    }

    @Test
    fun startShowsTheVpnPageWhileTheOriginalAddressIsLookedUp() {
        // The echo refuses, as it does offline; the page must not wait on its lookups.
        PublicIpResolver.ipEchoUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/echo"
        // With a saved login, the activity opens straight on the VPN page.
        session.saveLogin("ana", "segredo123")
        val begun = System.nanoTime()
        controller = Robolectric.buildActivity(TvActivity::class.java).setup()
        // Setup must return within 15 seconds even though the echo fails.
        assertTrue(System.nanoTime() - begun < 15_000_000_000)
        assertTrue(texts().contains("Sessão: ana"))

        // StubServer.start is called again here. After that, the page must show and store the
        // original address.
        StubServer.start()
        waitForText("IP: 203.0.113.45")
        assertEquals("203.0.113.45", session.getOriginalPublicIp())
    }
}
