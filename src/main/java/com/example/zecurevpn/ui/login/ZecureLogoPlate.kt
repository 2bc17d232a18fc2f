package com.example.zecurevpn.ui.login

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The logo plate drawn by LoginScreenParts.logoHeader, placed by the caller.
 */
@Composable
fun ZecureLogoPlate(modifier: Modifier = Modifier) {
    // logoHeader takes no modifier, so this Box carries the caller's size and placement.
    Box(modifier = modifier) {
        LoginScreenParts.logoHeader()
    }
}
