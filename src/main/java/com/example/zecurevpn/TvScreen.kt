/*
 * Draws a TV screen driven by the D-pad that shows either a login form or a VPN control panel,
 * chosen by loggedIn. TvScreen only picks the page. All login, connection and IP data comes in as
 * parameters, and user actions go back out through onLogin, onToggleConnection and onLogout. Each
 * page keeps its own FocusRequesters and asks for first focus once when it enters composition. Up
 * and down moves between its fields and buttons are wired by hand through TvInputField and
 * TvActionButton, which catch D-pad keys in onPreviewKeyEvent before default focus search runs.
 * The login page keeps typed text in saveable state, so it survives recreation.
 */
package com.example.zecurevpn

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own; when loggedIn flips, the other page leaves composition and its
 * remembered state goes with it. That includes typed credentials and focus requesters, so a later
 * return to the login page starts again from initialUsername and initialPassword.
 */
@Composable
fun TvScreen(
    loggedIn: Boolean,
    isLoginLoading: Boolean,
    loginErrorMessage: String?,
    initialUsername: String,
    initialPassword: String,
    connected: Boolean,
    sessionUsername: String,
    countryName: String,
    countryFlag: String,
    originalCountryName: String,
    originalCountryFlag: String,
    originalPublicIp: String,
    vpnCountryName: String,
    vpnCountryFlag: String,
    vpnPublicIp: String,
    onLogin: (String, String) -> Unit,
    onToggleConnection: () -> Unit,
    onLogout: () -> Unit
) {
    if (!loggedIn) {
        TvLoginPage(
            isLoading = isLoginLoading,
            errorMessage = loginErrorMessage,
            initialUsername = initialUsername,
            initialPassword = initialPassword,
            onEnter = onLogin
        )
    } else {
        TvVpnPage(
            connected = connected,
            sessionUsername = sessionUsername,
            countryName = countryName,
            countryFlag = countryFlag,
            originalCountryName = originalCountryName,
            originalCountryFlag = originalCountryFlag,
            originalPublicIp = originalPublicIp,
            vpnCountryName = vpnCountryName,
            vpnCountryFlag = vpnCountryFlag,
            vpnPublicIp = vpnPublicIp,
            onToggleConnection = onToggleConnection,
            onLogout = onLogout
        )
    }
}

/**
 * Gathers a username and password and hands them to onEnter when the enter button fires; the
 * username is trimmed and the password is passed exactly as typed.
 */
@Composable
private fun TvLoginPage(
    isLoading: Boolean,
    errorMessage: String?,
    initialUsername: String,
    initialPassword: String,
    onEnter: (String, String) -> Unit
) {
    // Keyed on initialUsername, so a new initial value from the caller resets the field and drops
    // any edits; otherwise edits persist across recomposition and saved-state restore. The
    // password line below follows the same rule.
    var username by rememberSaveable(initialUsername) { mutableStateOf(initialUsername) }
    var password by rememberSaveable(initialPassword) { mutableStateOf(initialPassword) }
    // Remembered so each requester keeps its identity across recompositions; the closures that
    // move focus always target the same attached node.
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val enterFocus = remember { FocusRequester() }

    // Runs once each time this page enters composition, after the first composition, when the
    // username field already has usernameFocus attached, which requestFocus needs.
    LaunchedEffect(Unit) {
        usernameFocus.requestFocus()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF08111F), Color(0xFF0E1A2E), Color(0xFF132541))))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(28.dp)
    ) {
        // maxWidth is measured inside the 28dp padding, so a 960dp-wide screen leaves 904dp and
        // gets the compact 420dp cards, while a 1280dp screen leaves 1224dp and gets 520dp cards.
        val compactCard = maxWidth < 1100.dp
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Branding card with nothing focusable, so D-pad focus only ever moves inside the form
            // card.
            Card(
                modifier = Modifier.width(if (compactCard) 420.dp else 520.dp),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0x44111C2F)),
                border = BorderStroke(1.dp, Color(0x55D4AF37))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.logo),
                        contentDescription = "ZecureVPN",
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        contentScale = ContentScale.Fit
                    )
                    Text(
                        "ZecureVPN",
                        color = Color(0xFFD4AF37),
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                        style = if (compactCard) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.displaySmall,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text(
                        "Introduza os seus dados para entrar em segurança.",
                        color = Color(0xFFD7E3F4),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Holds the focus chain username, password, enter, linked both ways by explicit
            // onMoveUp and onMoveDown callbacks.
            Card(
                modifier = Modifier.width(if (compactCard) 420.dp else 520.dp).widthIn(max = 560.dp),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xCC0C1526)),
                border = BorderStroke(1.dp, Color(0x55D4AF37))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // No onMoveUp is given, and TvInputField still consumes DPAD_UP, so pressing
                    // up on the username field does nothing instead of leaving the form.
                    TvInputField(
                        value = username,
                        onValueChange = { username = it },
                        label = "Utilizador",
                        focusRequester = usernameFocus,
                        enabled = !isLoading,
                        onMoveDown = { passwordFocus.requestFocus() }
                    )
                    TvInputField(
                        value = password,
                        onValueChange = { password = it },
                        label = "Password",
                        focusRequester = passwordFocus,
                        enabled = !isLoading,
                        isPassword = true,
                        onMoveUp = { usernameFocus.requestFocus() },
                        onMoveDown = { enterFocus.requestFocus() }
                    )
                    // Null, empty and whitespace-only messages all hide the error box; only a
                    // message with visible text shows it.
                    if (!errorMessage.isNullOrBlank()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0x33FF6B6B), RoundedCornerShape(16.dp))
                                .border(1.dp, Color(0x66FF8F8F), RoundedCornerShape(16.dp))
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // errorMessage is smart-cast to String here because isNullOrBlank
                            // guarantees it is non-null in this branch.
                            Text(errorMessage, color = Color(0xFFFFB4B4), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // While loading, the button is disabled and swallows every key, so repeated
                    // presses can't send onEnter again. For example, the input " ana " with
                    // password " x" calls onEnter("ana", " x"). No onMoveDown is given, so
                    // DPAD_DOWN on the button is consumed and does nothing.
                    TvActionButton(
                        text = if (isLoading) "A ENTRAR..." else "ENTRAR",
                        focusRequester = enterFocus,
                        enabled = !isLoading,
                        onMoveUp = { passwordFocus.requestFocus() },
                        onClick = { onEnter(username.trim(), password) }
                    )
                    // Shown only while isLoading is true, together with the disabled fields and
                    // the "A ENTRAR..." label.
                    if (isLoading) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            CircularProgressIndicator(color = Color.White, strokeWidth = 2.4.dp)
                            Text("A validar acesso...", color = Color.White)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the connection status, origin and VPN exit details side by side, and two buttons; only the
 * two buttons take focus.
 */
@Composable
private fun TvVpnPage(
    connected: Boolean,
    sessionUsername: String,
    countryName: String,
    countryFlag: String,
    originalCountryName: String,
    originalCountryFlag: String,
    originalPublicIp: String,
    vpnCountryName: String,
    vpnCountryFlag: String,
    vpnPublicIp: String,
    onToggleConnection: () -> Unit,
    onLogout: () -> Unit
) {
    val connectFocus = remember { FocusRequester() }
    val logoutFocus = remember { FocusRequester() }

    // Puts first focus on the connect button each time the panel enters composition.
    LaunchedEffect(Unit) {
        connectFocus.requestFocus()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(listOf(Color(0xFF08111F), Color(0xFF0E1A2E), Color(0xFF132541))))
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(28.dp)
    ) {
        // Shared by the logo and the header card so both have the same height in the top row.
        val logoHeight = 150.dp
        // The flag and country only count while connected; blank values fall back, so connected
        // with countryFlag "" and countryName "" gives "🌍 VPN ligada", and disconnected always
        // gives "Pronto para ligar".
        val statusMessage = if (connected) {
            "${countryFlag.ifBlank { "🌍" }} ${countryName.ifBlank { "VPN ligada" }}"
        } else {
            "Pronto para ligar"
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = "ZecureVPN",
                    modifier = Modifier.height(logoHeight),
                    contentScale = ContentScale.Fit
                )

                // weight(1f) gives the header card all the row width the logo leaves over.
                Card(
                    modifier = Modifier.weight(1f).height(logoHeight),
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0x44111C2F)),
                    border = BorderStroke(1.dp, Color(0x55D4AF37))
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 20.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("ZecureVPN", color = Color(0xFFD4AF37), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineMedium)
                        // A blank sessionUsername shows the generic panel title instead of an
                        // empty "Sessão: " line.
                        Text(
                            if (sessionUsername.isBlank()) "Painel VPN" else "Sessão: $sessionUsername",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(statusMessage, color = if (connected) Color(0xFF34D399) else Color(0xFFD7E3F4), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Always shown, whatever the connection state; each blank field is replaced by "A
                // obter..." while the values are still unknown.
                TvInfoCard(
                    title = "Origem",
                    line1 = "${originalCountryFlag.ifBlank { "🌍" }} ${originalCountryName.ifBlank { "A obter..." }}",
                    line2 = "IP: ${originalPublicIp.ifBlank { "A obter..." }}",
                    modifier = Modifier.weight(1f)
                )
                // When disconnected, the vpn* parameters are ignored completely, so any leftover
                // exit country or IP is never shown; when connected, blank values show "A
                // obter...".
                TvInfoCard(
                    title = "Saída VPN",
                    line1 = if (connected) "${vpnCountryFlag.ifBlank { "🌍" }} ${vpnCountryName.ifBlank { "A obter..." }}" else "🌍 Liga a VPN",
                    line2 = if (connected) "IP VPN: ${vpnPublicIp.ifBlank { "A obter..." }}" else "IP VPN: --",
                    modifier = Modifier.weight(1f)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The buttons sit side by side, but explicit moves use DPAD_DOWN and DPAD_UP only;
                // LEFT and RIGHT are not handled here and fall through to default focus search.
                // There is no onMoveUp, so up on this button is consumed and does nothing.
                TvActionButton(
                    text = if (connected) "DESLIGAR VPN" else "LIGAR VPN",
                    focusRequester = connectFocus,
                    onMoveDown = { logoutFocus.requestFocus() },
                    onClick = onToggleConnection,
                    modifier = Modifier.weight(1f)
                )
                TvActionButton(
                    text = "TERMINAR SESSÃO",
                    focusRequester = logoutFocus,
                    onMoveUp = { connectFocus.requestFocus() },
                    onClick = onLogout,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Display-only card with no focus or key handling; the caller's modifier sets its width, such as
 * weight(1f) in a row.
 */
@Composable
private fun TvInfoCard(
    title: String,
    line1: String,
    line2: String,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x44111C2F)),
        border = BorderStroke(1.dp, Color(0x55D4AF37))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = Color(0xFFD7E3F4), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(line1, color = Color(0xFFD4AF37), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
            Text(line2, color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Single-line text field that moves focus with the D-pad instead of moving the text cursor. A
 * password field shows dots in place of its text.
 */
@Composable
private fun TvInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    focusRequester: FocusRequester,
    enabled: Boolean = true,
    isPassword: Boolean = false,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null
) {
    // Updated from onFocusChanged and used only to color the label.
    var isFocused by remember { mutableStateOf(false) }
    // Rebuilt only when the move callbacks change, so the key handler passed to onPreviewKeyEvent
    // is not recreated on every recomposition.
    val handleKeyDown = remember(onMoveUp, onMoveDown) {
        { event: KeyEvent ->
            when {
                // Only the key-down of DPAD_DOWN and DPAD_UP is consumed, and it is consumed even
                // when the matching callback is null, so focus never leaves the field in that
                // direction by default search. Key-up events and all other keys, including left
                // and right, return false and reach the text field, so typing and cursor moves
                // still work.
                event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    onMoveDown?.invoke()
                    true
                }
                event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    onMoveUp?.invoke()
                    true
                }
                else -> false
            }
        }
    }

    // Preview key handling runs before the text field handles keys itself, so the field never sees
    // the D-pad up or down presses caught above.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent(handleKeyDown),
        label = { Text(label, color = if (isFocused) Color(0xFFD4AF37) else Color(0xFFD7E3F4)) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            disabledTextColor = Color(0xFFB9C3D1),
            focusedContainerColor = Color(0x22111C2F),
            unfocusedContainerColor = Color(0x22111C2F),
            disabledContainerColor = Color(0x22111C2F),
            cursorColor = Color.White,
            focusedBorderColor = Color(0xFFD4AF37),
            unfocusedBorderColor = Color(0xFF62748E),
            disabledBorderColor = Color(0xFF44556B)
        )
    )
}

/**
 * A focusable box that acts as a button. Only key events fire onClick; the box has no click or
 * touch handling, so activation depends entirely on the handler below.
 */
@Composable
private fun TvActionButton(
    text: String,
    focusRequester: FocusRequester,
    enabled: Boolean = true,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }
    // Keyed on enabled and every callback, so the handler always sees the current enabled flag and
    // the latest onClick.
    val handleKeyEvent = remember(enabled, onMoveUp, onMoveDown, onClick) {
        { event: KeyEvent ->
            when {
                // When disabled, every key event is consumed, including directional keys. The
                // button can't fire, and focus can't move off it by D-pad until it is enabled
                // again, as happens on the login page while isLoading is true.
                !enabled -> true
                // Moves fire on key-down, so each key-repeat down event while a direction is held
                // fires the move again.
                event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    onMoveDown?.invoke()
                    true
                }
                event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    onMoveUp?.invoke()
                    true
                }
                // Activation fires on key-up of DPAD_CENTER or ENTER, so one press fires onClick
                // once even if the key-down repeats. The key-down of these keys is not consumed
                // and passes on.
                event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_UP &&
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER -> {
                    onClick()
                    true
                }
                event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_UP &&
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER -> {
                    onClick()
                    true
                }
                else -> false
            }
        }
    }

    // Disabled takes priority over focus, so a disabled button that holds focus still shows the
    // grey background, not gold.
    val background = when {
        !enabled -> Color(0xFF324055)
        isFocused -> Color(0xFFD4AF37)
        else -> Color(0xFF20324C)
    }

    // focusRequester and onFocusChanged are placed ahead of focusable so they attach to and
    // observe this box's focus target. The border thickens from 1dp to 4dp and turns white on
    // focus to mark the selected button.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent(handleKeyEvent)
            .background(background, RoundedCornerShape(20.dp))
            .border(if (isFocused) 4.dp else 1.dp, if (isFocused) Color.White else Color(0x55D4AF37), RoundedCornerShape(20.dp))
            .padding(horizontal = 18.dp, vertical = 22.dp),
        contentAlignment = Alignment.Center
    ) {
        // Black text when focused keeps the label readable on the gold focused background; white
        // is used on the darker backgrounds otherwise.
        Text(
            text = text,
            color = if (isFocused) Color.Black else Color.White,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
    }
}
