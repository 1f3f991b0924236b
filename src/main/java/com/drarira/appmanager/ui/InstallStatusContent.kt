/*
 * Shows an install status panel with an optional spinner, an optional status text and, when
 * progress is given, a linear bar for downloaded over total bytes. Each part depends on its own
 * argument, so any mix of the three can appear at once.
 */
package com.drarira.appmanager.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun InstallStatusContent(
    installLoading: Boolean,
    installStatus: String?,
    installProgress: Pair<Long, Long?>?
) {
    Column(
        modifier = Modifier.padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (installLoading) {
            CircularProgressIndicator(modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(12.dp))
        }
        if (installStatus != null) {
            Text(installStatus, style = MaterialTheme.typography.bodyMedium)
        }
        if (installProgress != null) {
            // The pair holds downloaded bytes first and the total second, and the total may be
            // null when it is unknown.
            val (downloadedBytes, totalBytes) = installProgress
            Spacer(Modifier.height(8.dp))

            val totalBytesValue = totalBytes ?: 0L // Fallback ak je null

            // Only a positive total gives a fraction, so an unknown or zero total shows an empty
            // bar without dividing by zero. For example, 30 of 120 bytes gives 0.25, and a count
            // past the total is clamped to 1.
            val normalizedProgress = if (totalBytesValue > 0L) {
                (downloadedBytes.toFloat() / totalBytesValue.toFloat()).coerceIn(0f, 1f)
            } else {
                0f
            }

            LinearProgressIndicator(
                progress = { normalizedProgress },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
