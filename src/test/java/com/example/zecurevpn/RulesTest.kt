/*
 * Checks the rules of single pieces of the app under Robolectric, one piece per test. It covers
 * reading a profile's remote and auth-user-pass, the manager's refusals before connecting, and the
 * runtime files written for the engine. It also covers choosing a country among three geolocation
 * providers, one provider's lookup, and turning a country code into a flag. The providers are
 * faked by a loopback HTTP server whose replies each case sets in answers.
 */
package com.example.zecurevpn

import com.example.zecurevpn.data.remote.GeoCountryResolver
import com.example.zecurevpn.data.remote.GeoIpApi
import com.example.zecurevpn.data.remote.GeoResult
import com.example.zecurevpn.util.countryCodeToFlag
import com.example.zecurevpn.vpn.EmbeddedVpnConfig
import com.example.zecurevpn.vpn.EmbeddedVpnManager
import com.example.zecurevpn.vpn.EmbeddedVpnState
import com.example.zecurevpn.vpn.internal.OvpnConfigReader
import com.example.zecurevpn.vpn.openvpn.OpenVpnConfigPreparer.PreparedConfig
import com.example.zecurevpn.vpn.openvpn.OpenVpnRuntimeLauncher
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val stubs = stubServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes the text to a new temp profile in cacheDir and returns its path, for the readers that
     * take a path.
     */
    private fun profile(text: String) = File.createTempFile("profile", ".ovpn", app.cacheDir).apply { writeText(text) }.path

    /** Three geolocation providers whose answers each case sets: provider name to JSON. */
    private val answers = mutableMapOf<String, String>()

    private fun providers(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = answers[exchange.requestURI.path.split("/")[1]].orEmpty().toByteArray()
            // A provider with no answer replies 404.
            exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong().coerceAtLeast(-1))
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Port 0 takes a free port, read back here. Each call starts a new server.
        return "http://127.0.0.1:${server.address.port}"
    }

    @Test
    fun ovpnConfigReaderReadsTheRemoteAndAuthUserPass() {
        // A missing file and blank content are errors with these messages, not empty configs.
        assertEquals("OVPN não encontrado", OvpnConfigReader.loadFromFile("/missing.ovpn").exceptionOrNull()?.message)
        assertEquals("OVPN vazio", OvpnConfigReader.loadFromFile(profile(" \n")).exceptionOrNull()?.message)
        // Only a line whose first word is exactly "remote" counts, after trimming, so
        // "remote-random" and "remote-cert-tls" are skipped. The first remote, vpn1.example.net,
        // wins over the later 192.0.2.10.
        val parsed = OvpnConfigReader.loadFromFile(
            profile("client\nremote-random\nremote-cert-tls server\n  remote vpn1.example.net 1194 udp\nremote 192.0.2.10\nauth-user-pass\n")
        ).getOrThrow()
        assertEquals("vpn1.example.net", parsed.remoteHost)
        assertTrue(parsed.hasAuthUserPass)
        // "remote " with no host leaves remoteHost null rather than blank.
        val bare = OvpnConfigReader.loadFromFile(profile("client\nremote \n")).getOrThrow()
        assertNull(bare.remoteHost)
        assertFalse(bare.hasAuthUserPass)
    }

    @Test
    fun embeddedVpnManagerRefusesWhatCannotConnect() {
        val manager = EmbeddedVpnManager(app)
        val noAuth = profile("client\nremote 192.0.2.10 1194\n")
        fun refusal(config: EmbeddedVpnConfig) = (manager.connect(config) as EmbeddedVpnState.Error).message
        // Blank path, blank password and unreadable file each give an Error before consent is
        // asked.
        assertEquals("DEBUG: ficheiro OVPN em falta.", refusal(EmbeddedVpnConfig(" ", "u", "p", "Lisboa")))
        assertEquals("DEBUG: credenciais em falta.", refusal(EmbeddedVpnConfig(noAuth, "u", "", "Lisboa")))
        assertEquals("DEBUG: OVPN não encontrado", refusal(EmbeddedVpnConfig("/missing.ovpn", "u", "p", "Lisboa")))
        // Consent comes first; once given, a profile without auth-user-pass is refused.
        assertEquals(EmbeddedVpnState.PermissionRequired, manager.connect(EmbeddedVpnConfig(noAuth, "u", "p", "Lisboa")))
        // From here, prepare reports consent as given, so the auth-user-pass check is reached.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(
            "DEBUG: OVPN sem auth-user-pass. Confirmar formato do perfil.",
            refusal(EmbeddedVpnConfig(noAuth, "u", "p", "Lisboa"))
        )
    }

    @Test
    fun runtimeLauncherWritesAnAuthFileOnlyForABareAuthUserPass() {
        // A bare auth-user-pass line, even with spaces around it, is replaced by one naming the
        // auth file. The username is trimmed there, so " vpn-ana " is written as "vpn-ana", and
        // the other lines are kept.
        val bare = OpenVpnRuntimeLauncher.prepareRuntimeFiles(
            app, PreparedConfig("", "remote 192.0.2.10\n  auth-user-pass  \nverb 3", " vpn-ana ", "pw")
        ).getOrThrow()
        assertEquals("vpn-ana\npw\n", bare.authFile!!.readText())
        assertEquals(
            "remote 192.0.2.10\nauth-user-pass ${bare.authFile!!.absolutePath}\nverb 3",
            bare.runtimeConfigFile.readText()
        )

        // A line that already names a file is left alone, and no auth file is written.
        val named = OpenVpnRuntimeLauncher.prepareRuntimeFiles(
            app, PreparedConfig("", "remote 192.0.2.10\nauth-user-pass creds.txt", "u", "p")
        ).getOrThrow()
        assertNull(named.authFile)
        assertEquals("remote 192.0.2.10\nauth-user-pass creds.txt", named.runtimeConfigFile.readText())
    }

    @Test
    fun geoCountryResolverTakesTheMajorityElseTheFirstUsableAnswer() {
        val base = providers()
        // All three providers point at the same fake server and are told apart by path.
        GeoCountryResolver.ipapiBase = "$base/ipapi"
        GeoCountryResolver.ipwhoBase = "$base/ipwho"
        GeoCountryResolver.ipApiBase = "$base/ipApi"
        fun resolve() = runBlocking { GeoCountryResolver.resolve("192.0.2.10") }

        answers["ipapi"] = """{"country_code": "PT", "country_name": "Portugal"}"""
        answers["ipwho"] = """{"country_code": "ES", "country": "Spain"}"""
        answers["ipApi"] = """{"countryCode": "es", "country": "España"}"""
        // Two of the three say ES once case is ignored, so ES wins. The name is "Spain", from
        // ipwho, not ipApi's "España".
        assertEquals(GeoResult("ES", "Spain"), resolve())

        answers.remove("ipapi")
        answers["ipApi"] = """{"countryCode": "DE", "country": "Germany"}"""
        // Without ipapi, ipwho says ES and ipApi says DE. With no majority, the first usable
        // answer, ipwho's, wins.
        assertEquals(GeoResult("ES", "Spain"), resolve())

        answers.clear()
        // With no answers, both fields of the result are null rather than an error.
        assertEquals(GeoResult(null, null), resolve())
    }

    @Test
    fun geoIpApiStripsThePortAndNeedsBothFields() {
        // The ":1194" suffix is dropped before the lookup, which gives PT and Portugal.
        assertEquals("PT" to "Portugal", GeoIpApi.lookup("192.0.2.10:1194"))
        GeoIpApi.baseUrl = "${providers()}/ipApi"
        answers["ipApi"] = """{"countryCode": "PT"}"""
        // A reply with a code but no country name gives null.
        assertNull(GeoIpApi.lookup("192.0.2.10"))
    }

    @Test
    fun countryCodeToFlagFallsBackToTheGlobe() {
        // Case and surrounding spaces are ignored, so " pt " gives the PT flag.
        assertEquals("\uD83C\uDDF5\uD83C\uDDF9", countryCodeToFlag(" pt "))
        // Null, empty, three-letter and non-letter codes all fall back to the globe.
        listOf(null, "", "PRT", "P1").forEach { assertEquals("🌍", countryCodeToFlag(it)) }
    }
}
