/*
 * Fixed ARGB colour constants for the app's dark purple palette: backgrounds, surfaces, border,
 * primaries, text shades and success and danger accents, referenced by the theme.
 */
package com.example.zecurevpn.ui.theme

import androidx.compose.ui.graphics.Color

val ZecureBg = Color(0xFF07030F)
val ZecureBgSoft = Color(0xFF12071F)
val ZecureSurface = Color(0xFF1A102B)
val ZecureSurfaceSoft = Color(0xFF22163A)
val ZecureBorder = Color(0xFFB277FF)

val ZecurePrimary = Color(0xFF8B3DFF)
val ZecurePrimarySoft = Color(0xFFB277FF)
val ZecurePrimaryDark = Color(0xFF5B1FC9)

val ZecureText = Color(0xFFF8F2FF)
val ZecureTextMuted = Color(0xFFCCBCEB)

val ZecureSuccess = Color(0xFF34D399)
val ZecureDanger = Color(0xFFFB7185)
