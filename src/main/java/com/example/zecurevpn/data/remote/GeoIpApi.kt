package com.example.zecurevpn.data.remote

import org.json.JSONObject

/**
 * Resolves public IP → country via ip-api.com (no API key).
 */
object GeoIpApi {
    var baseUrl = "http://ip-api.com"

    /**
     * Blocks the calling thread on network I/O, at most 3 s to connect and 3 s to read. Returns
     * null on any failure.
     */
    fun lookup(ip: String): Pair<String, String>? =
        try {
            // Only an IPv4 address can carry a ":port"; an IPv6 address is sent whole.
            val clean = if (ip.count { it == ':' } == 1) ip.substringBefore(":") else ip
            val json = GeoCountryResolver.readUrl("$baseUrl/json/$clean")
            val o = JSONObject(json)
            val code = o.optString("countryCode")
            val name = o.optString("country")
            // Both fields must be present, or the result is null.
            if (code.isNotBlank() && name.isNotBlank()) Pair(code, name) else null
        } catch (_: Exception) {
            null
        }
}
