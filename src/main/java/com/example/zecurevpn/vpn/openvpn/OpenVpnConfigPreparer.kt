/*
 * Reads an .ovpn file from a path and returns its text twice, once as read and once with CRLF line
 * endings turned into LF and outer whitespace trimmed, together with the given credentials; a
 * missing file, a blank file or a read error comes back as a failed Result instead of a thrown
 * exception.
 */
package com.example.zecurevpn.vpn.openvpn

import java.io.File

object OpenVpnConfigPreparer {

    data class PreparedConfig(
        val originalContent: String,
        val preparedContent: String,
        val username: String,
        val password: String
    )

    fun prepare(
        ovpnPath: String,
        username: String,
        password: String
    ): Result<PreparedConfig> {
        return try {
            val file = File(ovpnPath)

            if (!file.exists()) {
                return Result.failure(Exception("OVPN não encontrado para preparação"))
            }

            val content = file.readText()

            // Blankness is checked on the raw text, so the trimmed copy is never empty.
            if (content.isBlank()) {
                return Result.failure(Exception("OVPN vazio para preparação"))
            }

            val normalized = content
                .replace("\r\n", "\n")
                .trim()

            Result.success(
                PreparedConfig(
                    originalContent = content,
                    preparedContent = normalized,
                    username = username,
                    password = password
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
