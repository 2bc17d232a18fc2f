package com.example.zecurevpn.data.local

import android.content.Context
import java.io.File

/**
 * Keeps the profiles the backend hands out in the app's own files dir.
 */
object OvpnStorage {
    /**
     * Saves under the given name as is, so a later save with the same name overwrites the earlier
     * file; mkdirs does nothing once the directory exists.
     */
    fun saveOvpnFile(context: Context, originalName: String, content: String): File {
        val dir = File(context.filesDir, "ovpn").apply { mkdirs() }
        return File(dir, originalName).apply { writeText(content) }
    }
}
