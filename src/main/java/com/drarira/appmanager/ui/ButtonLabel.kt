package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A button's content: its label alone.
 */
internal fun ButtonLabel(text: String): @Composable RowScope.() -> Unit = {
    Text(text)
}
