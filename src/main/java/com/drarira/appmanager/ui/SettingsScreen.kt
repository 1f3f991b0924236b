/*
 * Shows the settings screen as a Scaffold: the top bar holds back and the save actions, and the
 * body holds the address field and logout. One MutableState, editedUrl, is shared by the field's
 * change handler and the top bar actions, so Save sees the last text the user typed.
 */
package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Server address and logout. The field's edits stay local until the top bar's Save hands them to
 * onSave; logging out also leaves the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    currentUrl: String,
    onSave: (String) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit
) {
    // Unkeyed remember reads currentUrl once, so a later change from the caller does not reach the
    // field while the screen stays composed.
    val editedUrl = remember { mutableStateOf(currentUrl) }
    // Save hands the address to onSave as onApiUrlChange; there is nothing else to save.
    val topBarActions = SettingsScreenTopBarActions(onSave, editedUrl, onSave = {}, onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nastavenia") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Späť")
                    }
                },
                actions = { with(topBarActions) { invoke() } }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each edit goes through SettingsScreenUrlChange with the same editedUrl that the top
            // bar reads.
            OutlinedTextField(
                value = editedUrl.value,
                onValueChange = SettingsScreenUrlChange(editedUrl),
                label = { Text("Adresa servera") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Logout runs before onBack, so the caller handles logout before the screen is left.
            OutlinedButton(
                onClick = {
                    onLogout()
                    onBack()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Odhlásiť zariadenie")
            }
        }
    }
}
