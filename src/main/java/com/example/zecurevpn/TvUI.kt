/*
 * Draws a full-screen TV layout with the app title on the left and two stacked focusable buttons
 * on the right, for remote-control navigation. Each button keeps its own focus flag and swaps its
 * fill, border and text color when focus moves onto or off it. No click action is attached, and
 * the key handler returns false, so every key event passes on to other handlers.
 */
package com.example.zecurevpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TvSimpleScreen() {
    // SpaceEvenly gives equal gaps before, between and after the title column and the button
    // column.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0E1A2E))
            .padding(40.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("ZecureVPN", color = Color.White, fontSize = 28.sp)
        }

        Column {
            TvButton("ENTRAR")
            Spacer(Modifier.height(20.dp))
            TvButton("LIGAR VPN")
        }
    }
}

@Composable
fun TvButton(text: String) {
    // remember keeps the flag per button instance across recompositions, so the two buttons
    // highlight independently.
    var focused by remember { mutableStateOf(false) }

    // Modifier order matters here. The first 10dp padding sits outside the colored background, and
    // the last 20dp padding insets the label inside it. onFocusChanged comes before focusable so
    // it sees that node's focus changes.
    Box(
        modifier = Modifier
            .width(250.dp)
            .padding(10.dp)
            .background(
                if (focused) Color(0xFFD4AF37) else Color(0xFF20324C),
                RoundedCornerShape(14.dp)
            )
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) Color.White else Color.Gray,
                RoundedCornerShape(14.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onKeyEvent { false }
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text turns black when focused so it stays readable on the gold background.
        Text(
            text,
            color = if (focused) Color.Black else Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}
