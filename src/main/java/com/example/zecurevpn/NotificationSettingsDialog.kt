/*
 * Shows a Compose dialog asking the user to turn on app notifications so the VPN status
 * notification can appear. The caller supplies both button actions and decides when the dialog is
 * shown.
 */
package com.example.zecurevpn

import androidx.compose.runtime.Composable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun NotificationSettingsDialog(onDismiss: () -> Unit, onOpenSettings: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same callback as the Later
    // button, so the caller sees both the same way.
    AlertDialog(onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onOpenSettings
            ) { Text("Open Settings") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("Later") }
        },
        title = { Text("Enable Notifications", color = Color.White, fontWeight = FontWeight.ExtraBold) },
        text = { Text("To see the built-in Zecure VPN status notification, please turn on notifications for this app in Settings.", color = Color.White.copy(.82f)) })
}
