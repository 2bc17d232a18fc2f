/*
 * Draws a full-screen login form with username and password fields, a submit button and an
 * optional error box, and passes the entered credentials to the caller through onLoginClick. The
 * caller owns the loading flag and the error text, while the screen keeps only the typed values,
 * in rememberSaveable state. Spacing, radii and heights switch between a roomy set and a compact
 * set, chosen from the height the screen is given and from whether the software keyboard is open.
 * The branding area is dropped while the keyboard shows. Both the keyboard Done action and the
 * button hide the keyboard, clear focus and then post submitLogin to the view, so the login check
 * runs on a later main-thread message.
 */
package com.example.zecurevpn.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stops of the outer vertical gradient, listed from top to bottom, painted behind every other
 * layer.
 */
private val BgTop = Color(0xFF06020F)
private val BgMid = Color(0xFF11051F)
private val BgBottom = Color(0xFF040109)

private val TextMain = Color(0xFFF9F4FF)
/**
 * Declared internal rather than private, so it is visible across the module; in this file it tints
 * both field placeholders.
 */
internal val TextSoft = Color(0xFFE5DCF8)
private val TextMuted = Color(0xFFB9A9D8)
private val TextDescription = Color(0xFFD8C9F1)

/**
 * These card stops carry an alpha byte below full, so the glow layers painted underneath show
 * through the card.
 */
private val CardBgTop = Color(0xD911071C)
private val CardBgBottom = Color(0xE6070310)
private val CardBorder = Color(0x55C587FF)

private val FieldBg = Color(0xFF170C2B)
private val FieldBorder = Color(0xFF8E58FF)
private val FieldBorderFocused = Color(0xFFC26FFF)

/**
 * The error fill is mostly transparent, so the card gradient stays visible behind the error text.
 */
private val ErrorBg = Color(0x22FF6B6B)
private val ErrorText = Color(0xFFFF8F8F)

/**
 * isLoading disables both fields and the button and swaps the button label for a spinner.
 * errorMessage is shown only when it is neither null nor blank. onLoginClick receives the trimmed
 * username and the password exactly as typed.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onLoginClick: (String, String) -> Unit
) {
    // rememberSaveable keeps both values across recreation such as rotation, which means the
    // password is also written into the saved instance state.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    val view = LocalView.current
    val density = LocalDensity.current

    // Bottom IME inset in pixels. Any value above zero counts as the keyboard being open, and
    // reading it during composition makes the layout update as the keyboard opens and closes.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val keyboardOpen = imeBottom > 0

    // Ignores the request while a field is blank or a login is already running
    fun submitLogin() {
        // The username is trimmed, so " bob " is checked and sent as "bob". The password is not
        // trimmed, so leading or trailing spaces reach onLoginClick as typed.
        val safeUsername = username.trim()
        val safePassword = password

        // A password made only of spaces counts as blank and is ignored. The isLoading check drops
        // taps once the screen shows the login running; the caller drops those that land before.
        if (safeUsername.isNotBlank() && safePassword.isNotBlank() && !isLoading) {
            onLoginClick(safeUsername, safePassword)
        }
    }

    // BoxWithConstraints exposes maxHeight, so the compact choices below follow the height
    // actually given to the screen rather than the device size.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(BgTop, BgMid, BgBottom)
                )
            )
    ) {
        // For example, a 720dp-tall screen with the keyboard closed is not very compact but is
        // height compact. It gets the roomy card together with the tighter branding spacing and
        // the 560dp branding cap. At 650dp, or at any height with the keyboard open, every compact
        // value applies.
        val isVeryCompact = keyboardOpen || maxHeight < 690.dp
        val isHeightCompact = maxHeight < 760.dp

        val contentHorizontalPadding = if (isVeryCompact) 16.dp else 22.dp
        val topPadding = if (isVeryCompact) 4.dp else 6.dp
        // Branding is hidden only while the keyboard is open. A short screen without the keyboard
        // still shows the logo and description, but above the compact card.
        val showBrandingArea = !keyboardOpen

        val cardMaxWidth = 560.dp
        // The wider 620dp cap applies only when at least 760dp of height is available.
        val brandingMaxWidth = if (isHeightCompact) 560.dp else 620.dp

        val brandingBottomSpace = if (isHeightCompact) 10.dp else 12.dp
        val descriptionBottomSpace = if (isHeightCompact) 12.dp else 16.dp

        val loginCardRadius = if (isVeryCompact) 30.dp else 34.dp
        val loginCardHorizontalPadding = if (isVeryCompact) 18.dp else 22.dp
        val loginCardVerticalPadding = if (isVeryCompact) 18.dp else 24.dp
        val loginCardSpacing = if (isVeryCompact) 10.dp else 14.dp

        val buttonHeight = if (isVeryCompact) 54.dp else 60.dp
        val fieldShape = RoundedCornerShape(if (isVeryCompact) 18.dp else 22.dp)
        val buttonShape = RoundedCornerShape(if (isVeryCompact) 24.dp else 28.dp)

        // Shared by the two overlay boxes. These are drawn before the Column, so they sit
        // underneath all of the content.
        val backgroundModifier = Modifier.fillMaxSize()

        // Coloured glow layer. With the default centre and radius, the radial gradient is centred
        // on the box and fades to transparent toward the edges.
        Box(
            modifier = backgroundModifier
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color(0x337C3AED),
                            Color(0x1FFF79D8),
                            Color(0x16FFB347),
                            Color.Transparent
                        )
                    )
                )
        )

        // A veil that darkens gradually toward the bottom, painted over the glow but under the
        // content.
        Box(
            modifier = backgroundModifier
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0x11000000),
                            Color(0x26000000)
                        )
                    )
                )
        )

        // Status bar, navigation bar and IME padding are applied first, so the column ends above
        // the keyboard. The fixed content padding is then added inside that area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(
                    start = contentHorizontalPadding,
                    top = topPadding,
                    end = contentHorizontalPadding,
                    bottom = 10.dp
                ),
            verticalArrangement = if (isVeryCompact) {
                // In compact mode the content is centred vertically, so with the keyboard open the
                // card sits in the middle of the space left above it. Otherwise the content starts
                // at the top.
                Arrangement.Center
            } else {
                Arrangement.Top
            },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (showBrandingArea) {
                // A transparent Surface paints nothing itself and only clips ZecureLogoPlate to
                // 30dp rounded corners.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = brandingMaxWidth),
                    shape = RoundedCornerShape(30.dp),
                    color = Color.Transparent
                ) {
                    ZecureLogoPlate(
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                Spacer(modifier = Modifier.height(brandingBottomSpace))

                // The description has its own fixed 620dp cap, independent of brandingMaxWidth,
                // and 12dp of inset on each side.
                Text(
                    text = "O ZecureVPN protege a tua ligação e ajuda a manter a tua navegação privada, estável e segura.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 620.dp)
                        .padding(horizontal = 12.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = TextDescription,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(descriptionBottomSpace))
            }

            // The border uses the same radius as the Surface shape, so the gradient outline
            // follows the clipped corners. Both elevations are zero, so no shadow or tonal tint is
            // added.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = cardMaxWidth)
                    .border(
                        width = 1.dp,
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0x2FFFFFFF),
                                CardBorder,
                                Color(0x36FF9BEE),
                                CardBorder
                            )
                        ),
                        shape = RoundedCornerShape(loginCardRadius)
                    ),
                shape = RoundedCornerShape(loginCardRadius),
                color = Color.Transparent,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                // Children of a Box stack in order, so the glow strip below is drawn first and the
                // form Column is drawn on top of it.
                Box(
                    modifier = Modifier
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    CardBgTop,
                                    CardBgBottom
                                )
                            ),
                            shape = RoundedCornerShape(loginCardRadius)
                        )
                ) {
                    // The glow strip covers only the top 90dp or 130dp of the card, behind the
                    // title area.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (isVeryCompact) 90.dp else 130.dp)
                            .background(
                                Brush.radialGradient(
                                    colors = listOf(
                                        Color(0x1EFF9BF0),
                                        Color(0x167B3CFF),
                                        Color.Transparent
                                    )
                                )
                            )
                    )

                    // spacedBy inserts the gap only between children that are actually emitted, so
                    // hiding the subtitle in compact mode also removes its gap.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = loginCardHorizontalPadding,
                                vertical = loginCardVerticalPadding
                            ),
                        verticalArrangement = Arrangement.spacedBy(loginCardSpacing),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Iniciar sessao",
                            style = if (isVeryCompact) {
                                MaterialTheme.typography.headlineSmall
                            } else {
                                MaterialTheme.typography.headlineMedium
                            },
                            color = TextMain,
                            fontWeight = FontWeight.ExtraBold
                        )

                        // The subtitle and the footer hint are both left out in compact mode to
                        // save vertical space.
                        if (!isVeryCompact) {
                            Text(
                                text = "Liga-te com seguranca a tua rede privada.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = TextMuted
                            )
                        }

                        // While isLoading is true, the field cannot be edited. ImeAction.Next has
                        // no custom handler here, so the keyboard's Next key uses the default
                        // behaviour and moves focus on to the password field.
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            singleLine = true,
                            shape = fieldShape,
                            placeholder = {
                                Text(
                                    text = "Utilizador",
                                    color = TextSoft.copy(alpha = 0.72f)
                                )
                            },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Next
                            ),
                            colors = loginFieldColors()
                        )

                        // PasswordVisualTransformation masks only what is displayed. The password
                        // state still holds the plain text that is passed to onLoginClick.
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            singleLine = true,
                            shape = fieldShape,
                            placeholder = {
                                Text(
                                    text = "Password",
                                    color = TextSoft.copy(alpha = 0.72f)
                                )
                            },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    keyboardController?.hide()
                                    focusManager.clearFocus(force = true)
                                    view.post {
                                        // Posting means the check runs on a later main-thread
                                        // message, after the keyboard hide and focus clearing have
                                        // been requested, and not inside the IME callback itself.
                                        submitLogin()
                                    }
                                }
                            ),
                            colors = loginFieldColors()
                        )

                        // isNullOrBlank also hides messages that are only whitespace. Its contract
                        // smart-casts errorMessage to non-null for the Text below.
                        if (!errorMessage.isNullOrBlank()) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                color = ErrorBg
                            ) {
                                // The message is shown exactly as the caller supplies it, with no
                                // trimming or formatting applied.
                                Text(
                                    text = errorMessage,
                                    modifier = Modifier.padding(
                                        horizontal = 14.dp,
                                        vertical = 12.dp
                                    ),
                                    color = ErrorText,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }

                        // The button follows the same hide, clear and post sequence as the Done
                        // key, so both paths pass through the same checks in submitLogin.
                        Button(
                            onClick = {
                                keyboardController?.hide()
                                focusManager.clearFocus(force = true)
                                view.post {
                                    submitLogin()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(buttonHeight),
                            enabled = !isLoading,
                            shape = buttonShape,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent,
                                contentColor = Color.White,
                                disabledContainerColor = Color.Transparent,
                                disabledContentColor = Color.White
                            )
                        ) {
                            // The Button's own container is transparent. This Box paints the
                            // gradient, clipped to the same shape, across the Button's content
                            // area and centres the label or spinner inside it.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        brush = Brush.horizontalGradient(
                                            colors = listOf(
                                                Color(0xFF7B39F4),
                                                Color(0xFFA958F7),
                                                Color(0xFFE089FF)
                                            )
                                        ),
                                        shape = buttonShape
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // While a login runs, a 22dp white spinner takes the place of the
                                // label.
                                if (isLoading) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(22.dp),
                                        strokeWidth = 2.4.dp,
                                        color = Color.White
                                    )
                                } else {
                                    Text(
                                        text = "ENTRAR",
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                }
                            }
                        }

                        // The footer hint under the button appears only in the roomy layout.
                        if (!isVeryCompact) {
                            Text(
                                text = "Usa o utilizador e a password da tua linha VPN.",
                                modifier = Modifier.fillMaxWidth(),
                                style = MaterialTheme.typography.bodySmall,
                                color = TextMuted,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Must be composable because OutlinedTextFieldDefaults.colors is composable. Both fields call it,
 * so they share one palette. The disabled variants are dimmed copies of the normal colours and
 * take effect while isLoading keeps the fields disabled.
 */
@Composable
private fun loginFieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextMain,
        unfocusedTextColor = TextMain,
        disabledTextColor = TextMain.copy(alpha = 0.75f),
        focusedContainerColor = FieldBg,
        unfocusedContainerColor = FieldBg,
        disabledContainerColor = FieldBg.copy(alpha = 0.9f),
        cursorColor = Color.White,
        focusedBorderColor = FieldBorderFocused,
        unfocusedBorderColor = FieldBorder,
        disabledBorderColor = FieldBorder.copy(alpha = 0.6f),
        focusedPlaceholderColor = TextSoft,
        unfocusedPlaceholderColor = TextSoft,
        disabledPlaceholderColor = TextSoft.copy(alpha = 0.7f)
    )
