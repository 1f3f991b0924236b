/*
 * Provides an OK text button that hides the permission hint by setting the shared state to false.
 */
package com.drarira.appmanager.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PermissionHintDismissButton(
    private val showPermissionHint: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showPermissionHint.value = false
    }
}

@Composable
internal fun PermissionHintDismissAction(showPermissionHint: MutableState<Boolean>) {
    // remember keeps one handler across recompositions, bound to the state passed on first
    // composition.
    val onDismiss = remember { PermissionHintDismissButton(showPermissionHint) }
    TextButton(onClick = onDismiss) {
        Text("OK")
    }
}
