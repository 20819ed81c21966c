/*
 * Drives the Pro screen's email check end to end against local HTTP servers on the loopback
 * address. openPro sets the registry system property, launches the app and presses the library's
 * Pro button. serve starts a server on a free port and records it for shutdown. verify types an
 * email and presses the button, and awaitFeedback polls the feedback node for an expected message.
 * The stop hook releases the gate first so no handler is left waiting, then closes the activity
 * and the servers and clears the property.
 */
package com.jalrofen.hydrapocket.presentation

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrofen.hydrapocket.R
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import com.jalrofen.hydrapocket.stubs.SupernovaRegistryStandIn
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Pro screen's jobs in the running app on the direct channel: MainActivity is launched as the
 * launcher does, with the registry setting pointing at the stand-in (behind a gate that holds each
 * request until the test lets it through), at a closed port, or at a paid answer served here.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HydraSupernovaProScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started when the test instance is built; each gated request is forwarded to it.
     */
    private val standIn = SupernovaRegistryStandIn.start()
    /**
     * Starts with no permits, so every gated request waits until the test releases one.
     */
    private val gate = Semaphore(0)
    private val servers = mutableListOf<HttpServer>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        // Spare permits let any handler still waiting return at once instead of sitting out its
        // 20-second wait.
        gate.release(100)
        scenario?.close()
        servers.forEach { it.stop(0) }
        standIn.stop()
        // Cleared so the registry address does not carry into the next test.
        System.clearProperty(SETTING)
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Launches the app with the registry at [baseUrl] and presses the library's Pro button. */
    private fun openPro(baseUrl: String) {
        // Set before the activity launches, so the address is in place when the app starts.
        System.setProperty(SETTING, baseUrl)
        AndroidKeyStoreStub.install()
        scenario = ActivityScenario.launch(
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!,
        )
        compose.onNodeWithText(text(R.string.library_upgrade)).performClick()
    }

    private fun serve(handler: HttpHandler): String {
        // Port 0 lets the system pick a free port, which the returned URL then names.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/", handler)
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    /** The stand-in's answer, each request held until [gate] gives a permit. */
    private fun gatedStandIn() = serve { exchange ->
        exchange.use {
            // The result is ignored, so after 20 seconds without a permit the request is forwarded
            // anyway.
            gate.tryAcquire(20, TimeUnit.SECONDS)
            val body = URL(standIn.baseUrl() + it.requestURI).readBytes()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.write(body)
        }
    }

    private fun verify(email: String) {
        compose.onNodeWithTag("supernova_email").performTextReplacement(email)
        compose.onNodeWithTag("supernova_verify").performClick()
    }

    /**
     * Polls for up to 20 seconds for the feedback node showing exactly this message.
     */
    private fun awaitFeedback(message: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasTestTag("supernova_feedback") and hasText(message))
            .fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aFreeEmailShowsCheckingThenStaysFree() {
        openPro(gatedStandIn())
        verify("someone@example.com")
        awaitFeedback(text(R.string.supernova_checking))
        // The one permit lets the held request finish, which moves the feedback from checking to
        // inactive.
        gate.release()
        awaitFeedback(text(R.string.supernova_inactive))
        compose.onNodeWithText(text(R.string.supernova_body)).assertIsDisplayed()
    }

    @Test
    fun emptyAndImplausibleEmailsAreRefusedWithoutTheNetwork() {
        // No permit is given: a request that went out would hold the screen at "checking".
        openPro(gatedStandIn())
        compose.onNodeWithTag("supernova_verify").performClick()
        awaitFeedback(text(R.string.supernova_email_empty))
        verify("not-an-email")
        awaitFeedback(text(R.string.supernova_email_invalid))
    }

    @Test
    fun anUnreachableRegistryShowsOffline() {
        // Binds a free loopback port and closes it at once, leaving an address with nothing
        // listening.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        openPro("http://127.0.0.1:$closedPort")
        verify("someone@example.com")
        awaitFeedback(text(R.string.supernova_offline))
    }

    @Test
    fun theLinkedEmailIsRecheckedAndUnlinked() {
        openPro(gatedStandIn())
        // Released ahead of time so the first check passes straight through. The recheck then
        // waits for the second permit, which is why checking can be seen.
        gate.release()
        verify("someone@example.com")
        awaitFeedback(text(R.string.supernova_inactive))
        // After a check, the verify button turns into the recheck button.
        compose.onNodeWithTag("supernova_verify")
            .assertTextEquals(text(R.string.supernova_recheck_button)).performClick()
        awaitFeedback(text(R.string.supernova_checking))
        gate.release()
        awaitFeedback(text(R.string.supernova_inactive))
        compose.onNodeWithTag("supernova_unlink").performClick()
        awaitFeedback(text(R.string.supernova_unlinked))
        // Unlinking empties the email field and turns the button back into verify.
        compose.onNodeWithTag("supernova_email")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        compose.onNodeWithTag("supernova_verify").assertTextEquals(text(R.string.supernova_verify_button))
    }

    @Test
    fun aPaidEmailUnlocksTheCreationGateAfterClosing() {
        openPro(
            serve { exchange ->
                exchange.use {
                    // Every path gets this paid answer, with no gate.
                    val body = """{"active": true, "product": "hydrapocket"}""".toByteArray()
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
            },
        )
        verify("Someone@Example.com")
        awaitFeedback(text(R.string.supernova_active, "someone@example.com"))
        compose.onNodeWithTag("pro_close").performClick()
        compose.onNodeWithText(text(R.string.library_title)).assertIsDisplayed()
        compose.onNodeWithText(text(R.string.library_create)).performClick()
        // Once Pro is active, the creation screen shows no Pro badge and the words mode opens
        // without the Pro screen.
        compose.onAllNodesWithTag("pro_badge", useUnmergedTree = true).assertCountEquals(0)
        compose.onNodeWithTag("creation_mode_words").performClick()
        compose.onAllNodesWithTag("pro_screen").assertCountEquals(0)
    }

    private companion object {
        /**
         * The name of the system property that openPro sets and stop clears.
         */
        const val SETTING = "hydrapocket.supernova.baseUrl"
    }
}
