/*
 * Renders a Save text button into a top bar row, wired to caller-supplied callbacks and a shared
 * edited-URL state.
 */
package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsScreenTopBarActions(private val onApiUrlChange: (String) -> Unit, private val editedUrl: MutableState<String>, private val onSave: () -> Unit, private val onBack: () -> Unit) {
  // Top app bar action: applies the edited URL, saves and leaves the screen.
  @Composable
  operator fun RowScope.invoke() {
    // On click, editedUrl is read at that moment and passed to onApiUrlChange before onSave, then
    // onBack runs last.
    TextButton(
      onClick = {
        onApiUrlChange(editedUrl.value)
        onSave()
        onBack()
      },
      content = { Text("Save") },
    )
  }
}
