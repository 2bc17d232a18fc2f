/*
 * Looks up the country of an IP address by asking three public geolocation services at once and
 * merging their answers. `resolve` starts one `fetch` per provider. Each `fetch` reads JSON over
 * HTTP on the IO dispatcher and turns any failure into an empty `GeoResult`. The answers are then
 * grouped by country code to find a majority. The base URLs are mutable shared state, read on
 * every call.
 */
package com.example.zecurevpn.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

object GeoCountryResolver {
    var ipapiBase = "https://ipapi.co"
    var ipwhoBase = "https://ipwho.is"
    var ipApiBase = "http://ip-api.com"

    /**
     * Throws when the connection fails or the status is 400 or above, since `inputStream` throws
     * then, so callers must catch.
     */
    internal fun readUrl(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun fetch(url: String, codeKey: String, nameKey: String): GeoResult = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject(readUrl(url))
            // Upper-casing lets votes match across providers, so "us" and "US" count as one code.
            val code = json.optString(codeKey, "").trim().uppercase().ifBlank { null }
            val name = json.optString(nameKey, "").trim().ifBlank { null }
            GeoResult(code, name)
        } catch (_: Exception) {
            GeoResult(null, null)
        }
    }

    suspend fun resolve(ip: String?): GeoResult = coroutineScope {
        val requests = listOf(
            async { fetch("$ipapiBase/$ip/json/", "country_code", "country_name") },
            async { fetch("$ipwhoBase/$ip", "country_code", "country") },
            async { fetch("$ipApiBase/json/$ip", "countryCode", "country") }
        )

        // Waits for all three, so the slowest provider, bounded by its timeouts, sets the latency.
        val responses = requests.map { it.await() }
        val votes = responses
            .filter { !it.code.isNullOrBlank() }
            .groupBy { it.code!! }

        // A country code reported by at least two providers wins; otherwise the first usable answer is taken.
        val topVote = votes.maxByOrNull { it.value.size }
        // Codes US, US, DE give US, taken from the first provider in that group. Codes US, DE and
        // a failure have no majority, so the first usable answer in provider order is used, which
        // is US.
        if (topVote != null && topVote.value.size >= 2) {
            topVote.value.first()
        } else {
            responses.firstOrNull { !it.code.isNullOrBlank() } ?: GeoResult(null, null)
        }
    }
}
