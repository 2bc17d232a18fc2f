/*
 * Posts the login as JSON to the backend's connect-profile endpoint on the IO dispatcher and turns
 * the reply into a ConnectProfileResponse. A 200 reply is read as a profile, and any other code as
 * an error whose text is the reply's message field. Every exception on the way collapses into one
 * fixed error message, so callers get a result rather than a throw.
 */
package com.example.zecurevpn.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's backend: POST {"username","password"} to <baseUrl>/connect-profile.
 */
object AppVpnApi {
    /**
     * Read at each call, so tests can point it at a local server before calling connectProfile.
     */
    var baseUrl = "https://zecurevpn.example/api"

    suspend fun connectProfile(username: String, password: String): ConnectProfileResponse =
        withContext(Dispatchers.IO) {
            try {
                val conn = URL("$baseUrl/connect-profile").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                try {
                    val request = JSONObject().put("username", username).put("password", password)
                    conn.outputStream.use { it.write(request.toString().toByteArray()) }
                    // Only 200 counts as success; any other code, 201 included, is read from
                    // errorStream and takes the error branch.
                    val ok = conn.responseCode == HttpURLConnection.HTTP_OK
                    val stream = if (ok) conn.inputStream else conn.errorStream
                    val json = JSONObject(stream.bufferedReader().use { it.readText() })
                    // isNull is true both for an absent key and for a JSON null, so either gives
                    // Kotlin null instead of going through getString.
                    fun optional(key: String) = if (json.isNull(key)) null else json.getString(key)
                    if (ok) {
                        // username and password are required: if either is absent, getString
                        // throws and the catch below returns the generic error. maxConnections
                        // falls back to 0 and serverDisplayName to an empty string when absent.
                        ConnectProfileResponse.Success(
                            username = json.getString("username"),
                            password = json.getString("password"),
                            expiresAt = optional("expiresAt"),
                            maxConnections = json.optInt("maxConnections"),
                            serverDisplayName = json.optString("serverDisplayName"),
                            serverCountryCode = optional("serverCountryCode"),
                            serverCountryFlag = optional("serverCountryFlag"),
                            ovpnFilename = optional("ovpnFilename"),
                            ovpnContent = optional("ovpnContent")
                        )
                    } else {
                        // An error reply without a message field also throws here and ends in the
                        // generic error.
                        ConnectProfileResponse.Error(json.getString("message"))
                    }
                } finally {
                    // Runs for success and error replies alike, before the outer catch, so the
                    // connection is released whichever way the reply is read.
                    conn.disconnect()
                }
            } catch (_: Exception) {
                ConnectProfileResponse.Error("Erro ao ligar ao servidor VPN")
            }
        }
}
