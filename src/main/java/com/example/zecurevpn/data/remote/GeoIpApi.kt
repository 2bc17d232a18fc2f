package com.example.zecurevpn.data.remote

import java.net.URL
import org.json.JSONObject

/**
 * Resolves public IP → country via ip-api.com (no API key).
 */
object GeoIpApi {
    var baseUrl = "http://ip-api.com"

    /**
     * Blocks the calling thread on network I/O. Returns null on any failure.
     */
    fun lookup(ip: String): Pair<String, String>? =
        try {
            val clean = ip.substringBefore(":")
            val url = URL("$baseUrl/json/$clean")
            val json = url.readBytes().toString(Charsets.UTF_8)
            val o = JSONObject(json)
            val code = o.optString("countryCode")
            val name = o.optString("country")
            // Both fields must be present, or the result is null.
            if (code.isNotBlank() && name.isNotBlank()) Pair(code, name) else null
        } catch (_: Exception) {
            null
        }
}
