/*
 * Wraps Compose content in MaterialTheme using one fixed dark colour scheme and the shared
 * Typography, so the app renders dark whatever the system setting.
 */
package com.example.zecurevpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Slots not named here keep darkColorScheme's defaults; border, muted text, success and danger
 * colours stay unmapped.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ZecurePrimary,
    onPrimary = ZecureText,
    secondary = ZecurePrimarySoft,
    background = ZecureBg,
    onBackground = ZecureText,
    surface = ZecureSurface,
    onSurface = ZecureText
)

@Composable
fun ZecureVPNTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
