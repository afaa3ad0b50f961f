/*
 * Builds the sign-in and registration form in Compose. LoginRoute holds the form state and passes
 * values and change handlers to the stateless LoginScreen, which lays out the logo, an optional
 * mode switch, three text fields, a submit button and an error line. On submit, LoginRoute hands
 * the current email, password, relay URL and mode to the caller's onSubmit along with a result
 * callback. That callback may be called more than once: a Loading result disables the button, and
 * Success or Error re-enables it. Editing any field or switching mode clears the shown error.
 */
package com.norbebex.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Shared by the submit button and each mode-switch button so that all of them keep the same
 * compact inner spacing.
 */
private val CompactButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)

@Composable
fun LoginRoute(
    initialEmail: String,
    initialRelayHttpUrl: String,
    registrationEnabled: Boolean,
    onSubmit: (
        email: String,
        password: String,
        relayHttpUrl: String,
        mode: AuthMode,
        onResult: (LoginResult) -> Unit
    ) -> Unit,
) {
    var mode by rememberSaveable { mutableStateOf(AuthMode.Login) }
    // Keyed on initialEmail, so a new initialEmail from the caller replaces whatever the user
    // typed. Because it uses plain remember, the value is not kept across activity recreation.
    var email by remember(initialEmail) { mutableStateOf(initialEmail) }
    // Plain remember keeps the password out of saved instance state, so it is empty again after
    // recreation.
    var password by remember { mutableStateOf("") }
    // rememberSaveable reads initialRelayHttpUrl only on first composition. Later changes to that
    // argument do not reach the field.
    var relayHttpUrl by rememberSaveable { mutableStateOf(initialRelayHttpUrl) }
    var errorText by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved, so after recreation the button is enabled again even if a request was still
    // running.
    var isLoading by remember { mutableStateOf(false) }

    LoginScreen(
        mode = mode,
        email = email,
        password = password,
        relayHttpUrl = relayHttpUrl,
        errorText = errorText,
        isLoading = isLoading,
        registrationEnabled = registrationEnabled,
        onModeChange = {
            mode = it
            errorText = null
        },
        onEmailChange = {
            email = it
            errorText = null
        },
        onPasswordChange = {
            password = it
            errorText = null
        },
        onRelayHttpUrlChange = {
            relayHttpUrl = it
            errorText = null
        },
        onSubmit = {
            onSubmit(email, password, relayHttpUrl, mode) { result ->
                when (result) {
                    is LoginResult.Loading -> {
                        isLoading = true
                        errorText = null
                    }

                    is LoginResult.Success -> {
                        isLoading = false
                        errorText = null
                    }

                    is LoginResult.Error -> {
                        isLoading = false
                        // A blank or null message ends loading without showing any error text,
                        // because of the isNotBlank filter in LoginScreen.
                        errorText = result.message
                    }
                }
            }
        },
    )
}

/**
 * Stateless: it draws only what it is given and reports each edit through the callbacks, so
 * LoginRoute decides all state changes.
 */
@Composable
private fun LoginScreen(
    mode: AuthMode,
    email: String,
    password: String,
    relayHttpUrl: String,
    errorText: String?,
    isLoading: Boolean,
    registrationEnabled: Boolean,
    onModeChange: (AuthMode) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onRelayHttpUrlChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val scrollState = rememberScrollState()
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.White,
    ) {
        // The whole form scrolls, so the fields stay reachable when the keyboard or a short screen
        // cuts off the lower part. The status-bar and outer padding sit inside the scrolled
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .statusBarsPadding()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            LoginLogo()

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Without registration only sign-in is offered, so the mode stays Login.
                if (registrationEnabled) {
                    LoginModeSwitch(
                        mode = mode,
                        onModeChange = onModeChange,
                    )
                }
                LoginTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    label = "邮箱",
                    placeholder = "you@example.com",
                    options = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                    ),
                )
                LoginTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = "密码",
                    placeholder = "至少 6 位",
                    options = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = if (mode == AuthMode.Register) ImeAction.Next else ImeAction.Done,
                    ),
                    isPassword = true,
                )
                LoginTextField(
                    value = relayHttpUrl,
                    onValueChange = onRelayHttpUrlChange,
                    label = "服务器地址",
                    placeholder = "https://relay.example",
                    options = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                    ),
                )
                // Disabled from the Loading result until Success or Error, which prevents a second
                // submit while one is pending.
                Button(
                    onClick = onSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF151515),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFFBFC3C7),
                        disabledContentColor = Color.White,
                    ),
                    contentPadding = CompactButtonPadding,
                ) {
                    Text(
                        when {
                            // Order matters: the loading check for Login comes first, so any other
                            // mode that is loading gets the second label. Without loading, only
                            // Login gets the sign-in text, and every other mode falls to else.
                            isLoading && mode == AuthMode.Login -> "登录中..."
                            isLoading -> "注册中..."
                            mode == AuthMode.Login -> "登录"
                            else -> "注册"
                        },
                    )
                }
                // Both null and whitespace-only messages are skipped, so no empty red line takes
                // up space in the column.
                errorText?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFB3261E),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun LoginLogo() {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the 64 dp square before the rounded clip is applied, so images that are not
        // square are trimmed rather than letterboxed.
        Image(
            painter = painterResource(R.drawable.codexairlogo3),
            contentDescription = "NorbeBex logo",
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun LoginModeSwitch(
    mode: AuthMode,
    onModeChange: (AuthMode) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFF3EEE7),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(3.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // One button per AuthMode entry, each weighted 1f, so the buttons share the row width
            // equally. Adding a mode adds a button automatically, but its label falls under the
            // non-Login text.
            AuthMode.entries.forEach { item ->
                val selected = item == mode
                // The selected mode is drawn dark and the others transparent over the tinted
                // Surface. Clicking the already selected mode still calls onModeChange, which in
                // LoginRoute clears the error.
                Button(
                    onClick = { onModeChange(item) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (selected) Color(0xFF151515) else Color.Transparent,
                        contentColor = if (selected) Color.White else Color(0xFF5F564D),
                    ),
                    contentPadding = CompactButtonPadding,
                ) {
                    Text(if (item == AuthMode.Login) "登录" else "注册")
                }
            }
        }
    }
}

@Composable
private fun LoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    options: KeyboardOptions,
    isPassword: Boolean = false,
) {
    // singleLine stops Enter from inserting newlines. PasswordVisualTransformation masks only what
    // is shown; the value passed to onValueChange and later submitted is the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = options,
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            cursorColor = NorbeBexBrand.gradientEnd,
            focusedBorderColor = NorbeBexBrand.gradientEnd,
            unfocusedBorderColor = Color(0xFFC8C0B7),
            focusedLabelColor = NorbeBexBrand.gradientEnd,
            unfocusedLabelColor = Color(0xFF6B655E),
        ),
    )
}
