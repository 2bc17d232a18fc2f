// STAND-IN for the outside servers the app talks to, none of which can be reached here: the app's
// backend (POST /api/connect-profile), a public-IP echo (/echo) and the three geolocation
// providers (/ipapi, /ipwho, /ip-api). One HTTP server on 127.0.0.1 answers from the data files
// in stubs/data; `start` also points the app's address settings at it.
package stubs

import com.example.zecurevpn.data.remote.AppVpnApi
import com.example.zecurevpn.data.remote.GeoCountryResolver
import com.example.zecurevpn.data.remote.GeoIpApi
import com.example.zecurevpn.data.remote.PublicIpResolver
import com.example.zecurevpn.util.countryCodeToFlag
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

object StubServer {
    private val dataDir = File("stubs/data")

    /** Tab-separated lines of a data file, comments and blank lines left out. */
    private fun rows(name: String): List<List<String>> =
        File(dataDir, name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("\t") }

    /** The server's address, started on first use; every later call returns the same one. */
    val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/connect-profile") { connectProfile(it) }
        server.createContext("/echo") { answer(it, 200, JSONObject().put("ip", publicAddressOf(it))) }
        server.createContext("/ipapi/") { ipapi(it) }
        server.createContext("/ipwho/") { ipwho(it) }
        server.createContext("/ip-api/json/") { ipApi(it) }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    fun start(): String {
        AppVpnApi.baseUrl = "$baseUrl/api"
        PublicIpResolver.ipEchoUrl = "$baseUrl/echo"
        GeoCountryResolver.ipapiBase = "$baseUrl/ipapi"
        GeoCountryResolver.ipwhoBase = "$baseUrl/ipwho"
        GeoCountryResolver.ipApiBase = "$baseUrl/ip-api"
        GeoIpApi.baseUrl = "$baseUrl/ip-api"
        return baseUrl
    }

    private fun connectProfile(exchange: HttpExchange) {
        val request = runCatching {
            JSONObject(exchange.requestBody.bufferedReader().readText())
        }.getOrNull()
        if (exchange.requestMethod != "POST" || request == null) {
            return answer(exchange, 400, JSONObject().put("message", "Pedido inválido."))
        }
        // username, password, vpn username, vpn password, expiry, max connections, server,
        // country code, profile file ("-" for none)
        val user = rows("users.tsv").firstOrNull {
            it[0] == request.optString("username") && it[1] == request.optString("password")
        } ?: return answer(exchange, 401, JSONObject().put("message", "Utilizador ou password inválidos."))

        val profile = user[8].takeIf { it != "-" }
        answer(
            exchange, 200, JSONObject()
                .put("username", user[2])
                .put("password", user[3])
                .put("expiresAt", user[4])
                .put("maxConnections", user[5].toInt())
                .put("serverDisplayName", user[6])
                .put("serverCountryCode", user[7])
                .put("serverCountryFlag", countryCodeToFlag(user[7]))
                .put("ovpnFilename", profile ?: JSONObject.NULL)
                .put("ovpnContent", profile?.let { File(dataDir, it).readText() } ?: JSONObject.NULL)
        )
    }

    private fun ipapi(exchange: HttpExchange) {
        val ip = exchange.requestURI.path.removePrefix("/ipapi/").removeSuffix("/json/")
        val place = locate(ip)
        // Only the country fields, where a real geolocation service also answers with region, city
        // and more.
        answer(
            exchange, 200,
            if (place == null) JSONObject().put("ip", ip).put("error", true).put("reason", "Reserved IP Address")
            else JSONObject().put("ip", ip).put("country_code", place.first).put("country_name", place.second)
        )
    }

    private fun ipwho(exchange: HttpExchange) {
        val ip = exchange.requestURI.path.removePrefix("/ipwho/")
        val place = locate(ip)
        answer(
            exchange, 200,
            if (place == null) JSONObject().put("ip", ip).put("success", false).put("message", "Invalid IP address")
            else JSONObject().put("ip", ip).put("success", true).put("country_code", place.first).put("country", place.second)
        )
    }

    private fun ipApi(exchange: HttpExchange) {
        val ip = exchange.requestURI.path.removePrefix("/ip-api/json/")
        val place = locate(ip)
        answer(
            exchange, 200,
            if (place == null) JSONObject().put("query", ip).put("status", "fail").put("message", "reserved range")
            else JSONObject().put("query", ip).put("status", "success").put("countryCode", place.first).put("country", place.second)
        )
    }

    /** The client's address as the internet would see it: nat.tsv maps local clients to a public one. */
    private fun publicAddressOf(exchange: HttpExchange): String {
        val client = exchange.remoteAddress.address.hostAddress
        return rows("nat.tsv").firstOrNull { it[0] == client }?.get(1) ?: client
    }

    /** Country code and name of the first addresses.tsv range (CIDR) holding the address. */
    private fun locate(ip: String): Pair<String, String>? {
        val address = toBits(ip) ?: return null
        return rows("addresses.tsv").firstOrNull { (cidr) ->
            val (network, length) = cidr.split("/")
            val mask = if (length.toInt() == 0) 0L else (0xFFFFFFFFL shl (32 - length.toInt())) and 0xFFFFFFFFL
            (address and mask) == (toBits(network)!! and mask)
        }?.let { it[1] to it[2] }
    }

    private fun toBits(ip: String): Long? {
        val parts = ip.split(".").map { it.toLongOrNull() ?: return null }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return null
        return parts.fold(0L) { bits, part -> (bits shl 8) or part }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
