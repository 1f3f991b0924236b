/*
 * Starts the app's Compose UI: the activity sets MaterialTheme as the root and hands itself to
 * MainActivityContent, which draws every screen.
 */
package com.drarira.appmanager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                MainActivityContent(this)
            }
        }
    }
}
