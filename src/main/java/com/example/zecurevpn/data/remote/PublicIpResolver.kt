/*
 * Finds the device's public address through a JSON echo and pairs it with the country name and
 * flag that GeoCountryResolver gives for it.
 */
package com.example.zecurevpn.data.remote

import com.example.zecurevpn.util.countryCodeToFlag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class PublicIpInfo(
    val ip: String,
    val countryName: String,
    val flag: String
)

object PublicIpResolver {
    var ipEchoUrl = "https://api.ipify.org?format=json"

    /**
     * Asks the echo for this device's public address, then locates it. Null when no address comes
     * back.
     */
    suspend fun resolveCurrentPublicIp(): PublicIpInfo? {
        val ip = withContext(Dispatchers.IO) {
            runCatching {
                // Any failure, a bad body included, becomes null. A reply with no ip field gives
                // an empty string, which the blank check then turns into null.
                JSONObject(GeoCountryResolver.readUrl(ipEchoUrl)).optString("ip").trim()
            }.getOrNull()
        }
        if (ip.isNullOrBlank()) return null

        val geo = GeoCountryResolver.resolve(ip)
        // A failed location still yields an info, with an empty country name and the flag
        // countryCodeToFlag gives for a null code.
        return PublicIpInfo(ip, geo.name.orEmpty(), countryCodeToFlag(geo.code))
    }
}
