/*
 * Checks the first launch: with the keystore stub installed and nothing saved by this test,
 * MainActivity started from the package's launch intent must show the library title, the
 * empty-state message and the create action. All three texts are looked up through the app's
 * string resources, so the checks follow whatever locale the resources resolve to.
 */
package com.jalrofen.hydrapocket.presentation

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherStartShowsTheLibraryScreen() {
        // Installed before launch, since the app's library needs the keystore as soon as it opens.
        AndroidKeyStoreStub.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            // Compose test queries let the UI idle before matching, so no explicit wait precedes
            // these checks.
            compose.onNodeWithText(context.getString(R.string.library_title)).assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.library_empty_message))
                .assertIsDisplayed()
            compose.onNodeWithText(context.getString(R.string.library_empty_create))
                .assertIsDisplayed()
        }
    }
}
