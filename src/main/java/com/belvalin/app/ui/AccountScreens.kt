/*
 * Compose screens for the states shown instead of the home screen: server unreachable,
 * maintenance, device setup, sign-in or registration, and no subscription. Every screen hands its
 * actions to AppViewModel and lays itself out through the private Page and Field helpers. Setup
 * and login run the view model's suspend calls in a coroutine tied to the composition. A call's
 * returned string becomes the error line, and a null result clears it.
 */
package com.belvalin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Retry restarts the view model's start sequence; the other button leaves this server for a
 * different one.
 */
@Composable
fun OfflineScreen(vm: AppViewModel, message: String) {
    Page("Can't reach the server") {
        ErrorText(message)
        PrimaryButton("Retry", { vm.start() })
        PrimaryButton("Use a different server", { vm.changeServer() })
    }
}

@Composable
fun MaintenanceScreen(vm: AppViewModel, message: String) {
    Page("Under maintenance") {
        Text(message)
        // takeIf turns an empty support message into null, so the line is left out rather than
        // shown blank.
        vm.supportMessage.takeIf { it.isNotEmpty() }?.let { Text(it) }
        PrimaryButton("Retry", { vm.start() })
    }
}

@Composable
fun SetupScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Seeded once from the stored address; remember keeps the user's edits across recompositions
    // but does not follow later changes to settings.
    var address by remember { mutableStateOf(vm.settings.serverUrl) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Page("Set up this device") {
        Field(address, { address = it }, "Server address")
        Field(code, { code = it }, "Activation code")
        PrimaryButton("Activate", {
            // busy disables Activate for the length of the call, so a second tap cannot start a
            // parallel activation.
            scope.launch { busy = true; message = vm.activate(address, code); busy = false }
        }, enabled = !busy)
        message?.let { ErrorText(it) }
    }
}

@Composable
fun LoginScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    var creating by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Sign-in and registration share the busy flag and the message line.
    fun submit(call: suspend () -> String?) {
        scope.launch { busy = true; message = call(); busy = false }
    }
    Page(if (creating) "New account" else "Welcome") {
        // The name field shows only while registering, but its text is remembered outside the if,
        // so it survives switching back to sign-in.
        if (creating) Field(name, { name = it }, "Name")
        Field(email, { email = it }, "Email")
        Field(password, { password = it }, "Password", hidden = true)
        if (creating) {
            PrimaryButton("Register", { submit { vm.register(name, email, password) } }, enabled = !busy)
            PrimaryButton("Back to sign in", { creating = false })
        } else {
            PrimaryButton("Sign in", { submit { vm.login(email, password) } }, enabled = !busy)
            // Registration is offered only when the view model enables it; otherwise only sign-in
            // is possible.
            if (vm.registrationEnabled) PrimaryButton("Create account", { creating = true })
        }
        message?.let { ErrorText(it) }
        PrimaryButton("Use a different server", { vm.changeServer() })
    }
}

@Composable
fun NoSubscriptionScreen(vm: AppViewModel) {
    Page("No access") {
        // Falls back to "This account" when there is no user or the user has no name.
        Text("${vm.user?.name ?: "This account"} has no active subscription.")
        vm.supportMessage.takeIf { it.isNotEmpty() }?.let { Text(it) }
        PrimaryButton("Refresh", { vm.refreshAccount() })
        PrimaryButton("Sign out", { vm.logout() })
    }
}

@Composable
private fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A full-screen column that scrolls when the content is taller than the screen, with 32dp
    // padding, 12dp gaps and the title as its first row.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, hidden: Boolean = false) {
    // Single-line and full-width; with hidden set, PasswordVisualTransformation masks what is
    // typed while the value itself stays unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
