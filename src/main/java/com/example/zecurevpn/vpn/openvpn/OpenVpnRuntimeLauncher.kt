/*
 * Writes the prepared config as runtime files in the app cache, overwriting them on each call.
 * When a line is a bare auth-user-pass directive, the credentials go to a separate file and that
 * line is rewritten to point at it. Any I/O error is returned as a failed Result.
 */
package com.example.zecurevpn.vpn.openvpn

import android.content.Context
import java.io.File

object OpenVpnRuntimeLauncher {

    data class RuntimeFiles(
        val runtimeConfigFile: File,
        val authFile: File?
    )

    fun prepareRuntimeFiles(
        context: Context,
        preparedConfig: OpenVpnConfigPreparer.PreparedConfig
    ): Result<RuntimeFiles> {
        return try {
            val vpnDir = File(context.cacheDir, "openvpn_runtime")
            vpnDir.mkdirs()

            // Matches only bare directive lines, the same ones the regex below rewrites; a line
            // that already names a file, such as auth-user-pass creds.txt, does not create an auth
            // file.
            val needsAuthUserPass = preparedConfig.preparedContent
                .lineSequence()
                .any { it.trim() == "auth-user-pass" }

            val authFile = if (needsAuthUserPass) {
                File(vpnDir, "auth.txt").apply {
                    // The username is trimmed but the password is written as given, one per line.
                    writeText("${preparedConfig.username.trim()}\n${preparedConfig.password}\n")
                }
            } else {
                null
            }

            val finalConfig = if (authFile != null) {
                preparedConfig.preparedContent.replace(
                    Regex("(?m)^\\s*auth-user-pass\\s*$"),
                    "auth-user-pass ${authFile.absolutePath.replace("\\", "/")}"
                )
            } else {
                preparedConfig.preparedContent
            }

            val runtimeConfigFile = File(vpnDir, "runtime.ovpn").apply {
                writeText(finalConfig)
            }

            Result.success(
                RuntimeFiles(
                    runtimeConfigFile = runtimeConfigFile,
                    authFile = authFile
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
