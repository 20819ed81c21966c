/*
 * Entry activity that ties the billing runtime to its lifecycle and shows the themed Compose UI
 * edge to edge behind transparent dark system bars. Billing is attached on create and again on
 * every resume, just before the resume notice, and is detached on destroy before the superclass
 * call.
 */
package com.jalrofen.hydrapocket.presentation

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.jalrofen.hydrapocket.core.monetization.HydraBillingRuntime

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HydraBillingRuntime.attach(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
        )
        setContent {
            mainActivityThemedContent()
        }
    }

    override fun onResume() {
        super.onResume()
        // Attaching again here comes before notifyResume, so the resume notice always follows an
        // attach to this instance.
        HydraBillingRuntime.attach(this)
        HydraBillingRuntime.notifyResume()
    }

    override fun onDestroy() {
        HydraBillingRuntime.detach(this)
        super.onDestroy()
    }
}
