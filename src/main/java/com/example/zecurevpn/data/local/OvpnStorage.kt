package com.example.zecurevpn.data.local

import android.content.Context
import java.io.File

/**
 * Keeps the profiles the backend hands out in the app's own files dir.
 */
object OvpnStorage {
    /**
     * Any character outside letters, digits, '.', '_' and '-' becomes '_', so the name cannot
     * leave the profile folder.
     */
    fun saveOvpnFile(context: Context, originalName: String, content: String): File {
        val safeName = originalName
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trimStart('.')
            .ifBlank { "profile.ovpn" }
        val dir = File(context.filesDir, "ovpn").apply { mkdirs() }
        return File(dir, safeName).apply { writeText(content) }
    }
}
