/*
 * Draws the signed-in home page from plain values and two callbacks. It holds no state of its own,
 * so the caller must recompose it when the connection or the looked-up addresses change. One card
 * shows the chosen server, tinted with the success colour while connected, the original address
 * line, and a VPN address line that shows details only while connected. Below the card, the main
 * button toggles the connection and an outlined button logs out. Blank names and addresses are
 * shown as a loading placeholder rather than as empty text.
 */
package com.example.zecurevpn.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.zecurevpn.ui.theme.ZecureBg
import com.example.zecurevpn.ui.theme.ZecureBgSoft
import com.example.zecurevpn.ui.theme.ZecureBorder
import com.example.zecurevpn.ui.theme.ZecureDanger
import com.example.zecurevpn.ui.theme.ZecurePrimary
import com.example.zecurevpn.ui.theme.ZecurePrimaryDark
import com.example.zecurevpn.ui.theme.ZecureSuccess
import com.example.zecurevpn.ui.theme.ZecureSurface
import com.example.zecurevpn.ui.theme.ZecureText
import com.example.zecurevpn.ui.theme.ZecureTextMuted

/**
 * Home after login: the server, the original and VPN addresses, and the two actions.
 */
@Composable
fun HomeScreen(
    isConnected: Boolean,
    selectedServerName: String,
    selectedServerFlag: String,
    originalPublicIp: String,
    originalCountryName: String,
    originalCountryFlag: String,
    vpnPublicIp: String,
    vpnCountryName: String,
    vpnCountryFlag: String,
    onConnectToggle: () -> Unit,
    onLogoutClick: () -> Unit
) {
    // The insets are padded after the gradient background is set. This lets the gradient fill
    // behind the status and navigation bars while the content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ZecureBgSoft, ZecureBg)))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Also the text MainActivityTest expects on screen after login.
        Text("ZecureVPN", color = ZecureText, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = ZecureSurface),
            border = BorderStroke(1.dp, ZecureBorder)
        ) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Flag and name are joined with a space even when the flag is empty, so the line
                // then starts with a space.
                Text(
                    "$selectedServerFlag $selectedServerName",
                    color = if (isConnected) ZecureSuccess else ZecureText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // Each blank part falls back to "A obter..." on its own. A known address with no
                // country yet shows the placeholder only for the country, and the flag is printed
                // as given, even when empty.
                Text(
                    "IP original: $originalCountryFlag ${originalCountryName.ifBlank { "A obter..." }} · ${originalPublicIp.ifBlank { "A obter..." }}",
                    color = ZecureTextMuted
                )
                // While disconnected, a fixed dash is shown whatever the VPN values hold, so
                // leftover values from an earlier connection do not appear.
                Text(
                    if (isConnected) {
                        "IP VPN: $vpnCountryFlag ${vpnCountryName.ifBlank { "A obter..." }} · ${vpnPublicIp.ifBlank { "A obter..." }}"
                    } else {
                        "IP VPN: --"
                    },
                    color = ZecureTextMuted
                )
            }
        }

        // isConnected picks both the colour and the label, so one handler serves connect and
        // disconnect; onConnectToggle has to read the state itself to know which one was meant.
        Button(
            onClick = onConnectToggle,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isConnected) ZecureDanger else ZecurePrimary,
                contentColor = ZecureText
            )
        ) {
            Text(if (isConnected) "DESLIGAR VPN" else "LIGAR VPN", fontWeight = FontWeight.ExtraBold)
        }

        // This button does not look at isConnected. Tearing down a running tunnel on logout is up
        // to onLogoutClick.
        OutlinedButton(
            onClick = onLogoutClick,
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, ZecurePrimaryDark)
        ) {
            Text("TERMINAR SESSÃO", color = ZecureText)
        }
    }
}
