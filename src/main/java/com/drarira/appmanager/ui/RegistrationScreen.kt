/*
 * Draws the device registration screen and routes every action to caller callbacks, keeping only
 * the text of its fields. The status card, the form and the server address row read the parameters
 * on each recomposition, so a new registerResponse, status or apiBaseUrl from the caller redraws
 * them. Register, check-status, close and save only report to the caller.
 */
package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarira.appmanager.data.model.RegisterRequest
import com.drarira.appmanager.data.model.RegisterResponse

/**
 * Registration form, the server's answer and the server address. The last answer wins over the
 * stored status; an "Error" answer can be cleared.
 */
@Composable
fun RegistrationScreen(
    onRegister: (RegisterRequest) -> Unit,
    onCheckStatus: () -> Unit,
    onClearError: () -> Unit,
    status: String?,
    registerResponse: RegisterResponse?,
    androidId: String,
    apiBaseUrl: String,
    onSaveApiUrl: (String) -> Unit
) {
    // The form fields live in remember, so they start empty and persist across recompositions but
    // not across activity recreation.
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Follows the stored address until the user edits it.
    var serverUrl by remember(apiBaseUrl) { mutableStateOf(apiBaseUrl) }
    // The response's status wins when present: with Approved stored and a response saying Pending,
    // the card shows Pending. With no response the stored value is used, and with neither the card
    // is hidden.
    val shownStatus = registerResponse?.status ?: status

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Registrácia zariadenia", style = MaterialTheme.typography.headlineSmall)
        Text("Android ID: $androidId", style = MaterialTheme.typography.bodySmall)

        if (shownStatus != null) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = if (shownStatus == "Error") MaterialTheme.colorScheme.errorContainer
                    else MaterialTheme.colorScheme.surfaceVariant
                ),
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Stav: $shownStatus", style = MaterialTheme.typography.titleMedium)
                    // The message line comes only from the response, never from the stored status.
                    registerResponse?.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    if (shownStatus == "Error") {
                        // onClearError only reports the tap; the card changes once the caller
                        // passes a status other than Error, or none.
                        TextButton(onClick = onClearError) { Text("Zavrieť") }
                    }
                }
            }
        }

        OutlinedTextField(
            value = firstName,
            onValueChange = { firstName = it },
            label = { Text("Meno") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = lastName,
            onValueChange = { lastName = it },
            label = { Text("Priezvisko") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The fields are sent as typed, with no trimming and no check for empty values.
        Button(
            onClick = { onRegister(RegisterRequest(firstName, lastName, email)) },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Registrovať")
        }
        OutlinedButton(onClick = onCheckStatus, modifier = Modifier.fillMaxWidth()) {
            Text("Skontrolovať stav")
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the field take the width that the save button leaves.
            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it },
                label = { Text("Adresa servera") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Saving sends the current text; once the caller passes the saved address back as
            // apiBaseUrl, the remember key changes and the field resets to it.
            TextButton(onClick = { onSaveApiUrl(serverUrl) }) { Text("Uložiť") }
        }
    }
}
