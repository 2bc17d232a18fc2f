/*
 * Keeps the app's session state in one private SharedPreferences file. That state covers the login
 * and VPN credentials, a connected flag, the chosen server, the .ovpn file location, the public IP
 * and country before and during the VPN, and whether notification permission was asked for or
 * denied. Each setter writes its group of keys through one editor and commits with apply(), so
 * reads straight after see the new values while the disk write finishes in the background. Getters
 * fall back to defaults only when a key is absent, so callers never receive null. Every instance
 * opened on the same file name shares this state.
 */
package com.example.zecurevpn.data.repo

import android.content.Context

class SessionManager(context: Context) {

    /**
     * SharedPreferences are cached per file name within a process, so separate SessionManager
     * instances read and write the same in-memory map.
     */
    private val prefs = context.getSharedPreferences("zecurevpn_session", Context.MODE_PRIVATE)

    private val keyNotificationPermissionRequested = "notification_permission_requested"
    private val keyNotificationPermissionDenied = "notification_permission_denied"

    private val keyServerDisplayName = "server_display_name"
    private val keyServerCountryFlag = "server_country_flag"
    private val keyServerCountryCode = "server_country_code"

    private val keyOvpnFilename = "ovpn_filename"
    private val keyOvpnPath = "ovpn_path"

    private val keyOriginalPublicIp = "original_public_ip"
    private val keyOriginalCountryName = "original_country_name"
    private val keyOriginalCountryFlag = "original_country_flag"

    private val keyCurrentVpnPublicIp = "current_vpn_public_ip"
    private val keyCurrentVpnCountryName = "current_vpn_country_name"
    private val keyCurrentVpnCountryFlag = "current_vpn_country_flag"

    private val keyAppUsername = "app_username"
    private val keyAppPassword = "app_password"

    private val keyVpnUsername = "vpn_username"
    private val keyVpnPassword = "vpn_password"

    private val keyLoggedIn = "logged_in"
    private val keyConnected = "connected"

    /**
     * Only clearSession sets logged-in back to false, by removing the key; saveLogin is the only
     * place that sets it to true.
     */
    fun saveLogin(username: String, password: String) {
        prefs.edit()
            .putString(keyAppUsername, username)
            .putString(keyAppPassword, password)
            .putBoolean(keyLoggedIn, true)
            .apply()
    }

    fun saveVpnCredentials(username: String, password: String) {
        prefs.edit()
            .putString(keyVpnUsername, username)
            .putString(keyVpnPassword, password)
            .apply()
    }

    /**
     * Removes every key in the file, not just the login keys, so the server, .ovpn and
     * notification-permission state are wiped as well.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }

    fun isLoggedIn(): Boolean = prefs.getBoolean(keyLoggedIn, false)

    fun getUsername(): String = prefs.getString(keyAppUsername, "") ?: ""

    fun getPassword(): String = prefs.getString(keyAppPassword, "") ?: ""

    fun getVpnUsername(): String = prefs.getString(keyVpnUsername, "") ?: ""

    fun getVpnPassword(): String = prefs.getString(keyVpnPassword, "") ?: ""

    /**
     * The flag holds whatever the caller last stored and is not checked against an actual tunnel.
     */
    fun setConnected(connected: Boolean) {
        prefs.edit()
            .putBoolean(keyConnected, connected)
            .apply()
    }

    fun isConnected(): Boolean = prefs.getBoolean(keyConnected, false)

    /**
     * Null flag or code is stored as an empty string. For example, saveServerInfo("X", null, null)
     * makes getServerCountryFlag return "" instead of the globe default, because the key now
     * exists.
     */
    fun saveServerInfo(displayName: String, countryFlag: String?, countryCode: String?) {
        prefs.edit()
            .putString(keyServerDisplayName, displayName)
            .putString(keyServerCountryFlag, countryFlag ?: "")
            .putString(keyServerCountryCode, countryCode ?: "")
            .apply()
    }

    /**
     * The placeholder name and globe flag appear only before any saveServerInfo call or after
     * clearSession.
     */
    fun getServerDisplayName(): String = prefs.getString(keyServerDisplayName, "A ligar...") ?: "A ligar..."

    fun getServerCountryFlag(): String = prefs.getString(keyServerCountryFlag, "🌐") ?: "🌐"

    fun getServerCountryCode(): String = prefs.getString(keyServerCountryCode, "") ?: ""

    /**
     * Intended to hold the address seen without the VPN, so later VPN readings can be compared
     * with it; nulls again become empty strings.
     */
    fun saveOriginalPublicInfo(ip: String?, countryName: String?, countryFlag: String?) {
        prefs.edit()
            .putString(keyOriginalPublicIp, ip ?: "")
            .putString(keyOriginalCountryName, countryName ?: "")
            .putString(keyOriginalCountryFlag, countryFlag ?: "")
            .apply()
    }

    fun getOriginalPublicIp(): String = prefs.getString(keyOriginalPublicIp, "") ?: ""

    fun getOriginalCountryName(): String = prefs.getString(keyOriginalCountryName, "") ?: ""

    fun getOriginalCountryFlag(): String = prefs.getString(keyOriginalCountryFlag, "🌍") ?: "🌍"

    fun saveCurrentVpnPublicInfo(ip: String?, countryName: String?, countryFlag: String?) {
        prefs.edit()
            .putString(keyCurrentVpnPublicIp, ip ?: "")
            .putString(keyCurrentVpnCountryName, countryName ?: "")
            .putString(keyCurrentVpnCountryFlag, countryFlag ?: "")
            .apply()
    }

    /**
     * Writes empty strings rather than removing keys, so getCurrentVpnCountryFlag then returns ""
     * rather than its default.
     */
    fun clearCurrentVpnPublicInfo() {
        prefs.edit()
            .putString(keyCurrentVpnPublicIp, "")
            .putString(keyCurrentVpnCountryName, "")
            .putString(keyCurrentVpnCountryFlag, "")
            .apply()
    }

    fun getCurrentVpnPublicIp(): String = prefs.getString(keyCurrentVpnPublicIp, "") ?: ""

    fun getCurrentVpnCountryName(): String = prefs.getString(keyCurrentVpnCountryName, "") ?: ""

    fun getCurrentVpnCountryFlag(): String = prefs.getString(keyCurrentVpnCountryFlag, "🌍") ?: "🌍"

    /**
     * Only the filename and path strings are stored; the file itself is neither checked nor copied
     * here.
     */
    fun saveOvpnInfo(filename: String, path: String) {
        prefs.edit()
            .putString(keyOvpnFilename, filename)
            .putString(keyOvpnPath, path)
            .apply()
    }

    fun getOvpnFilename(): String = prefs.getString(keyOvpnFilename, "") ?: ""

    fun getOvpnPath(): String = prefs.getString(keyOvpnPath, "") ?: ""
    /**
     * False both before the first prompt and after clearSession, so the app may ask again after
     * logout.
     */
    fun hasAskedNotificationPermission(): Boolean {
        return prefs.getBoolean(keyNotificationPermissionRequested, false)
    }

    fun setNotificationPermissionAsked(value: Boolean) {
        prefs.edit()
            .putBoolean(keyNotificationPermissionRequested, value)
            .apply()
    }

    fun wasNotificationPermissionDenied(): Boolean {
        return prefs.getBoolean(keyNotificationPermissionDenied, false)
    }

    /**
     * Kept separately from the asked flag, so callers can tell a refusal apart from never having
     * asked.
     */
    fun setNotificationPermissionDenied(value: Boolean) {
        prefs.edit()
            .putBoolean(keyNotificationPermissionDenied, value)
            .apply()
    }
}
