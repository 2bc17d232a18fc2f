/*
 * Loads an OpenVPN config file into an OvpnConfig wrapped in a Result, so missing, blank or
 * unreadable files come back as failures instead of exceptions.
 */
package com.example.zecurevpn.vpn.internal

import java.io.File

internal object OvpnConfigReader {

    fun loadFromFile(path: String): Result<OvpnConfig> {
        return try {
            val file = File(path)
            if (!file.exists()) {
                return Result.failure(Exception("OVPN não encontrado"))
            }

            val content = file.readText()
            if (content.isBlank()) {
                return Result.failure(Exception("OVPN vazio"))
            }

            // Plain substring test over the whole text, so a match anywhere counts.
            val hasAuthUserPass = content.contains("auth-user-pass")
            val remoteHost = content
                .lineSequence()
                .map { it.trim() }
                .firstOrNull { line ->
                    line.startsWith("remote ") &&
                        !line.startsWith("remote-random") &&
                        !line.startsWith("remote-cert-")
                }
                ?.split(Regex("\\s+"))
                ?.getOrNull(1)
                ?.takeIf { it.isNotBlank() }

            Result.success(
                OvpnConfig(
                    rawContent = content,
                    hasAuthUserPass = hasAuthUserPass,
                    remoteHost = remoteHost
                )
            )
        } catch (exception: Exception) {
            // Read errors, such as a path that is a directory, end here as a failure.
            Result.failure(exception)
        }
    }
}
