/*
 * Holds reusable composable pieces for the login screen: a logo header and two field labels. Each
 * is an internal value of composable function type, so it can be passed straight into a slot
 * parameter, such as a text field's label, without wrapping it in another lambda. The labels use
 * TextSoft, a colour resolved from this package.
 */
package com.example.zecurevpn.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.zecurevpn.R

object LoginScreenParts {
    /**
     * clip comes before background, so the gradient is cut to the 30dp rounded corners. The
     * gradient fades from a low-alpha white at the top to transparent at the bottom.
     */
    internal val logoHeader: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(30.dp))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x12FFFFFF),
                            Color.Transparent
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // FillWidth scales the logo to the box width and keeps its aspect ratio, so its height
            // follows the available width.
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = "ZecureVPN Logo",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
    }



    /**
     * Label text is fixed here rather than read from string resources.
     */
    internal val passwordLabel: @Composable () -> Unit = {
        Text(text = "Password", color = TextSoft)
    }

    internal val usernameLabel: @Composable () -> Unit = {
        Text(text = "Utilizador", color = TextSoft)
    }
}
